/*
 * Holds the fields shared by the per-format builders, whose setters fill them and whose build()
 * copies them into an AssetParams subclass.
 */
package com.briridor.virtuososdk.client.builders;

import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;

import java.net.URL;

public abstract class AssetBuilder<T> {

    public String category;
    public String assetId;
    public String name;
    public URL url;
    public boolean cacheable;
    public boolean prefetch = false;
    public int priority = 1;
    public int encryptionMode = 0;
    public boolean deferred = false;
    public ISegmentedAssetFromParserObserver parserObserver;
    public IQueue.IQueuedAssetPermissionObserver permissionObserver;

    /**
     * Ordinals are written to parcels, so reordering these constants changes how stored values
     * read back.
     */
    public enum AssetParamsType {
        FILE,   // File based (mp4 etc)
        HLS,    // HLS Segmented
        HSS,    // HSS Segmented
        MPDASH  // MPDASH Segmented
    }
}
