package com.briridor.virtuososdk.client;

/** Told when an asset created from its manifest is complete, or has failed with code. */
public interface ISegmentedAssetFromParserObserver {
    void complete(ISegmentedAsset asset, int code, boolean queued);
}
