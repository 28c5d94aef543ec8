package com.briridor.virtuososdk.client;

import android.content.Context;

import java.util.List;

/**
 * A downloadable asset made of segments. getSegments, getAncillaryFiles and isSegmentsDownloaded
 * take a Context, so the results are read through the platform and are not held only in the
 * object. getExpectedSize is redeclared here from IAsset with the same signature.
 */
public interface ISegmentedAsset extends IAsset {
    /**
     * Determine if this asset represents a live stream
     * @return true for a live stream, otherwise false
     */
boolean isLive();

    /**
     * Determine if this asset is in a playable state.
     * @return true if this asset can play, otherwise false.
     */
    boolean isPlayable();
    /**
     * Retrieves the segments of the asset.
     *
     * @param context The context
     * @return A list of segments
     */
    List<ISegment> getSegments(Context context);

    /**
     * Returns the last modification date for this asset.
     *
     * @return the last modification date
     */
    long getLastModified();

    /**
     * Retrieves the key id for the asset
     *
     * @return the key id
     */
    String getKeyId();

    /**
     * Get a list of ancillary files
     *
     * @param context The context
     * @param type    the type of ancillary file
     * @return A list of ancillary files
     */
    List<AncillaryFile> getAncillaryFiles(Context context, String type);

    /**
     * Get the url of the license server.
     *
     * @return The license server url
     */
    String getLicenseUrl();

    /**
     * Get the url of the manifest.
     *
     * @return The manifest url
     */
    String getManifestUrl();

    /**
     * Return the total size of the asset.
     *
     * @return the total size
     */
    long getTotalSize();

    /**
     * Return the start offset of the asset.
     *
     * @return the start offset
     */
    long getStartOffset();

    /**
     * Determine if the segments have been downloaded.
     *
     * @return true if the segments have been downloaded
     */
    boolean isSegmentsDownloaded(Context context);

    /**
     * Returns the expected size of the asset.
     *
     * @return the expected size
     */
    @Override
    double getExpectedSize();

    /**
     * Get the count of segments.
     *
     * @return the number of segments
     */
    int getSegmentCount();

    /**
     * Returns the first segment index.
     *
     * @return the first segment index
     */
    int getFirstSegmentIndex();

    /**Get the quality level for the streaming asset
     * @return the quality level
     */
    int getQualityLevel();

    /**
     * Get the asset's segment duration
     *
     * @return the segment duration
     */
    long getSegmentDuration();

    /**
     * Number of variants in the asset.
     */
    int getVariantCount();

    String getResolution();
}
