/*
 * Collects MPEG-DASH download settings through chained setters and builds an MPDAssetParams, whose
 * type is fixed to MPDASH. The builder carries its own bitrate and ancillary-file fields alongside
 * the inherited ones, and build() copies all of them into the params without validation. The
 * params class adds no fields, so its parcel format is the base one.
 */
package com.briridor.virtuososdk.client.builders;

import android.os.Parcel;

import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MPDAssetBuilder extends AssetBuilder {

    public static class MPDAssetParamsException extends RuntimeException {

    }

    public static class MPDAssetParams extends AssetParams {

        public MPDAssetParams(String assetId,
                                 String name,
                                 int priority,
                                 int bitrate,
                                 boolean cacheable,
                                 URL url,
                                 boolean defer,
                                 int encryptionMode,
                                 boolean prefetch,
                                 ISegmentedAssetFromParserObserver parserObserver,
                                 IQueue.IQueuedAssetPermissionObserver permissionObserver,
                                 String category,
                                 ArrayList<AncillaryFile> ancillaryFiles) {
            // Uses the full base constructor, so the builder's prefetch value is kept.
            // encryptionMode is still zeroed there when SDK encryption is disabled.
            super(AssetParamsType.MPDASH, assetId, name, category, cacheable, url, priority, bitrate, defer, encryptionMode, parserObserver, permissionObserver, ancillaryFiles, prefetch);
        }

        public MPDAssetParams(Parcel in)    {
            super(in);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Delegates only, so no extra data follows the base fields.
            super.writeToParcel(dest, flags);
        }

        /**
         * Required by Android to recreate MPDAssetParams, rather than the base type, from a
         * parcel.
         */
        public static final Creator CREATOR = new Creator<MPDAssetBuilder.MPDAssetParams>() {
            @Override
            public MPDAssetBuilder.MPDAssetParams createFromParcel(Parcel in) {
                return new MPDAssetBuilder.MPDAssetParams(in);
            }

            @Override
            public MPDAssetBuilder.MPDAssetParams[] newArray(int size) {
                return new MPDAssetBuilder.MPDAssetParams[size];
            }
        };
    }

    /**
     * Defaults to 1 rather than 0, so params built without setBitrate carry bitrate 1.
     */
    public int bitrate = 1;
    /**
     * Stays null until setAncillaryFiles is called; build() passes it as is.
     */
    public ArrayList<AncillaryFile> ancillaryFiles;

    public MPDAssetBuilder setCacheable(boolean cacheable) {
        super.cacheable = cacheable;
        return this;
    }

    public MPDAssetBuilder setAssetId(String assetId) {
        super.assetId = assetId;
        return this;
    }

    public MPDAssetBuilder setParserObserver(ISegmentedAssetFromParserObserver parserObserver) {
        super.parserObserver = parserObserver;
        return this;
    }

    public MPDAssetParams build() {
        // The argument order differs from the base constructor, so new fields must be placed
        // carefully in both lists.
        return new MPDAssetParams(assetId, name, priority, bitrate, cacheable, url, deferred, encryptionMode, prefetch, parserObserver, permissionObserver, category, ancillaryFiles);
    }

    public MPDAssetBuilder setBitrate(int bitrate) {
        this.bitrate = bitrate;
        return this;
    }

    public MPDAssetBuilder setPriority(int priority) {
        super.priority = priority;
        return this;
    }

    public MPDAssetBuilder setUrl(URL url) {
        super.url = url;
        return this;
    }

    /**
     * Example: setEncryptionMode(true) stores 2, which survives build() only if the SDK settings
     * enable encryption; false stores 0.
     */
    public MPDAssetBuilder setEncryptionMode(boolean offlinePinned) {
        super.encryptionMode = offlinePinned ? 2 : 0;
        return this;
    }

    public MPDAssetBuilder setDeferred(boolean deferred) {
        super.deferred = deferred;
        return this;
    }

    public MPDAssetBuilder setAncillaryFiles(List<AncillaryFile> ancillaryFiles) {
        // Copies the caller's list, so later edits to it are not seen; passing null throws
        // NullPointerException.
        this.ancillaryFiles = new ArrayList<AncillaryFile>(ancillaryFiles);
        return this;
    }

    public MPDAssetBuilder setName(String name) {
        super.name = name;
        return this;
    }

    public MPDAssetBuilder setPermissionObserver(IQueue.IQueuedAssetPermissionObserver permissionObserver) {
        super.permissionObserver = permissionObserver;
        return this;
    }

    public MPDAssetBuilder setCategory(String category) {
        super.category = category;
        return this;
    }

    public MPDAssetBuilder setPrefetch(boolean prefetch) {
        super.prefetch = prefetch;
        return this;
    }
}
