/*
 * Receives events from a file-level deletion pass: batches of assets, segments and media locations
 * to remove through a FileDeleter under a base path, along with tags, reports, errors and
 * per-asset removal notices.
 */
package app.download.deletion;

import ads.cue.CuePackage;

import media.hls.playlist.FileDeleter;

/**
 * Callbacks used by the file level deletion process.
 */
public interface DeletionCallback {
    void onTagged(DeletionTag item);

    void onDeletionBatch(AssetInfo[] assetsAvailable, SegmentInfo[] segments,
                         ContentLocator[] mediaLocations, FileDeleter fileDeleter,
                         String basePath);

    void onReport(CuePackage cuePackage);

    void onDeletionError(int line, String error);

    void onAssetRemoved(String assetId, String uuid);
}
