package com.briridor.virtuososdk.client;

import android.content.Context;

/** Hears from the manifest parser about a new asset and its segments. */
public interface IManifestParserObserver {

    /** The parsed asset is about to be queued for download. */
    void willAddToQueue(ISegmentedAsset asset, IAssetManager assetManager, Context context);

    /** A segment was parsed; the answer replaces its URL, or null keeps it. */
    String didParseSegment(ISegmentedAsset asset, ISegment segment);
}
