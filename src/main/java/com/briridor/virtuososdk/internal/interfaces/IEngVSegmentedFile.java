package com.briridor.virtuososdk.internal.interfaces;

import android.content.Context;

import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;

import java.util.List;
import java.util.Set;

import app.asset.manifest.ManifestParserBase;
import app.dash.manifest.MediaPresentationDescription;
import app.download.api.ClientSettings;
import app.download.api.ConfigRegistry;
import app.download.api.ItemIterator;
import app.download.api.SegmentIterator;
import app.download.api.SegmentRecord;
import app.download.deletion.DeletionTag;
import app.download.markers.DownloadMarker;

/**
 * The engine's side of a segmented asset: parsing its manifest into segment rows, handing the
 * segments to the downloader and keeping its counts.
 */
public interface IEngVSegmentedFile extends ISegmentedAsset, IEngVAsset {

    /** Hears from the parser while the segments of a new asset are written. */
    interface SegmentCallback {
        /** Whether segment URLs go through resolveUrl. */
        boolean isEnabled();

        /** Enough of the asset is parsed for its download to start. */
        void onDurationAvailable();

        /** A URL for the segment, or null to keep its own. */
        String resolveUrl(ISegment segment);
    }

    ISegment getSegment(Context context, int id);

    ItemIterator queryFirstSegment(Context context, String selection, String[] selectionArgs);

    List<ISegment> fetchSegments(DeletionTag tag, int videoSegmentBitrate, String serverScheme);

    List<ISegment> queryAllSegments(Context context, String where, String[] args);

    SegmentIterator getSegmentsPage(Context context, int startId, boolean useCase);

    SegmentIterator queryPendingSegments(Context context);

    SegmentIterator queryPendingSegments(Context context, String selection, String[] selectionArgs);

    SegmentIterator querySegments(Context context, String fileType, String subtype);

    SegmentRecord createSegmentList(Context context);

    SegmentRecord getSegmentsForDownload(Context context, Set<Integer> availableNetworks);

    String getManifestUrl2();

    String getBaseDirectory();

    int getSegmentCount2();

    int getDownloadedSegmentCount(Context context);

    int countSegments(Context context, String selection, String[] selectionArgs);

    ISegment findSegment(Context context, String where, String[] selectionArgs);

    void linkSegments(Context context, DeletionTag tag);

    void setSegmentBounds(int bitrate, int audioBitrate);

    void setSegmentWindow(int videoWidth, int videoHeight);

    String getSegmentPath();

    boolean checkIntegrity(Context context);

    boolean hasSegments(Context context);

    boolean isSegmented();

    boolean saveSegments(SegmentRecord segment, Context context);

    boolean validateSegments(Context context, SegmentRecord segment);

    int getCompletedSegments();

    int getFailedSegmentCount();

    int getLastSegmentIndex();

    int getSegmentLimit();

    void clearSegments();

    void deleteSegments(Context context, String where, String[] args);

    void downloadSegment(DownloadMarker tag, int videoSegmentBitrate, int audioSegmentBitrate, String serverScheme, SegmentCallback callback) throws AssetCreationFailedException;

    void downloadSegmentFrom(MediaPresentationDescription manifest, int minBandwidth, int maxBandwidth, String baseUrl, SegmentCallback callback) throws AssetCreationFailedException;

    void downloadSegmentRange(MediaPresentationDescription manifest, MediaPresentationDescription fastPlayManifest, int start, int end, int count, boolean onWifi, SegmentCallback callback) throws AssetCreationFailedException;

    void flushSegments();

    void populateFastPlay(DeletionTag manifest, int index, boolean update, SegmentCallback callback) throws AssetCreationFailedException;

    void prepareSegments(DeletionTag tag, int bitrate, String baseUrl, SegmentCallback callback, ManifestParserBase.ParseState parseState) throws AssetCreationFailedException;

    void processResponse(ClientSettings settings, ConfigRegistry config, Context context);

    void refreshSegments();

    void replaceUrl(String proxyUrl, String fileUrl);

    void resetSegments();

    void retrySegments(DownloadMarker marker, int maxFragmentsInPlaylist, int maxRecords, int level, boolean makeDependent, SegmentCallback callback) throws AssetCreationFailedException;

    void setManifestUrl(String url);

    void setRetryLimit(int value);

    void setSegmentCount(int count);

    void setTargetDuration(double duration);

    void updateSegmentCounts(int fragmentCount, int videoFragmentCount);
}
