/*
 * Collects HSS download settings through chained setters and builds an HSSAssetParams from them.
 * The params class adds no fields, so its parcel layout is exactly the base one. Unlike the HLS
 * builder, build() performs no assetId check.
 */
package com.briridor.virtuososdk.client.builders;

import android.os.Parcel;

import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;

import java.net.URL;
import java.util.ArrayList;

public class HSSAssetBuilder extends AssetBuilder<HSSAssetBuilder.HSSAssetParams> {

    public static class HSSAssetParamsException extends RuntimeException {

    }

    public static class HSSAssetParams extends AssetParams {

        public HSSAssetParams(String assetId,
                                 String name,
                                 int priority,
                                 int bitrate,
                                 boolean cacheable,
                                 URL url,
                                 boolean defer,
                                 int encryptionMode,
                                 ISegmentedAssetFromParserObserver parserObserver,
                                 IQueue.IQueuedAssetPermissionObserver permissionObserver,
                                 String category,
                                 ArrayList<AncillaryFile> ancillaryFiles) {
            // The shorter base constructor supplies prefetch false, so a prefetch value on the
            // builder never reaches HSS params.
            super(AssetParamsType.HSS, assetId, name, category, cacheable, url, priority, bitrate, defer, encryptionMode, parserObserver, permissionObserver, ancillaryFiles);
        }

        public HSSAssetParams(Parcel in)    {
            super(in);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only delegates, keeping the base field order unchanged.
            super.writeToParcel(dest, flags);
        }

        /**
         * Needed so that parcels read back as HSSAssetParams rather than the base type.
         */
        public static final Creator CREATOR = new Creator<HSSAssetBuilder.HSSAssetParams>() {
            @Override
            public HSSAssetBuilder.HSSAssetParams createFromParcel(Parcel in) {
                return new HSSAssetBuilder.HSSAssetParams(in);
            }

            @Override
            public HSSAssetBuilder.HSSAssetParams[] newArray(int size) {
                return new HSSAssetBuilder.HSSAssetParams[size];
            }
        };
    }

    /**
     * Starts at 0 unless setBitrate is called, and is passed straight into the params.
     */
    public int bitrate;
    /**
     * Handed to the params in build(). This builder offers no setter for it, so it stays null
     * unless assigned directly.
     */
    public ArrayList<AncillaryFile> ancillaryFiles;

    public HSSAssetBuilder setCacheable(boolean cacheable) {
        super.cacheable = cacheable;
        return this;
    }

    public HSSAssetBuilder setAssetId(String assetId) {
        super.assetId = assetId;
        return this;
    }

    public HSSAssetParams build() {
        // A null assetId or url is passed through as is.
        return new HSSAssetParams(assetId, name, priority, bitrate, cacheable, url, deferred, encryptionMode, parserObserver, permissionObserver, category, ancillaryFiles);
    }

    public HSSAssetBuilder setBitrate(int bitrate) {
        this.bitrate = bitrate;
        return this;
    }

    public HSSAssetBuilder setPriority(int priority) {
        super.priority = priority;
        return this;
    }

    public HSSAssetBuilder setUrl(URL url) {
        super.url = url;
        return this;
    }

    public HSSAssetBuilder setDeferred(boolean deferred) {
        super.deferred = deferred;
        return this;
    }
}
