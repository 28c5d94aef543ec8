/*
 * Collects HLS download settings through chained setters and turns them into an HLSAssetParams,
 * which adds an offline-pinned flag to the base asset parameters. build() rejects a null or empty
 * assetId with HLSAssetParamsException before anything else, and it passes the other fields
 * through unchanged. The params class extends the base parcel format by appending the pinned flag
 * after the base fields.
 */
package com.briridor.virtuososdk.client.builders;

import android.os.Parcel;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HLSAssetBuilder extends AssetBuilder<HLSAssetBuilder.HLSAssetParams> {

    /**
     * The exception is unchecked, so build() callers are not forced to catch it; the message names
     * the offending field.
     */
    public static class HLSAssetParamsException extends RuntimeException {
        public HLSAssetParamsException(String fieldName) {
            super("Invalid value provided for: " + fieldName);
        }
    }

    public static class HLSAssetParams extends AssetParams {

        public final boolean offlinePinned;

        public HLSAssetParams(String assetId,
                                 String name,
                                 int priority,
                                 URL url,
                                 boolean cacheable,
                                 boolean offlinePinned,
                                 ISegmentedAssetFromParserObserver parserObserver,
                                 boolean defer,
                                 int encryptionMode,
                                 boolean prefetch,
                                 IQueue.IQueuedAssetPermissionObserver permissionObserver,
                                 String category,
                                 ArrayList<AncillaryFile> ancillaryFiles) {
            // Bitrate is always 0 for HLS, and the type is fixed to HLS regardless of caller
            // input.
            super(AssetParamsType.HLS, assetId, name, category, cacheable, url, priority, 0, defer, encryptionMode, parserObserver, permissionObserver, ancillaryFiles, prefetch);
            this.offlinePinned = offlinePinned;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Appended after the base fields, so the Parcel constructor must read it only after
            // super(in) has consumed them.
            dest.writeInt(offlinePinned ? 1 : 0);
        }

        public HLSAssetParams(Parcel in)    {
            super(in);
            offlinePinned = in.readInt() == 1;
        }

        /**
         * Lets a parcel rebuilt with this creator come back as HLSAssetParams with the pinned flag
         * restored.
         */
        public static final Creator CREATOR = new Creator<HLSAssetBuilder.HLSAssetParams>() {
            @Override
            public HLSAssetBuilder.HLSAssetParams createFromParcel(Parcel in) {
                return new HLSAssetBuilder.HLSAssetParams(in);
            }

            @Override
            public HLSAssetBuilder.HLSAssetParams[] newArray(int size) {
                return new HLSAssetBuilder.HLSAssetParams[size];
            }
        };
    }

    /**
     * Defaults to not pinned and is copied into the params by build().
     */
    public boolean offlinePinned = false;
    /**
     * Holds the copied list handed to the params in build(); it stays null until set.
     */
    public ArrayList<AncillaryFile> ancillaryFiles;

    public HLSAssetBuilder setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
        return this;
    }

    public HLSAssetBuilder setAssetId(String assetId) {
        super.assetId = assetId;
        return this;
    }

    public HLSAssetBuilder setParserObserver(ISegmentedAssetFromParserObserver parserObserver) {
        super.parserObserver = parserObserver;
        return this;
    }

    public HLSAssetParams build() {
        // TextUtils.isEmpty treats null and "" alike, so both fail here.
        if (TextUtils.isEmpty(assetId)) {
            throw new HLSAssetParamsException("assetId");
        }
        return new HLSAssetParams(assetId, name, priority, url, cacheable, offlinePinned, parserObserver, deferred, encryptionMode, prefetch, permissionObserver, category, ancillaryFiles);
    }

    public HLSAssetBuilder setPriority(int priority) {
        super.priority = priority;
        return this;
    }

    public HLSAssetBuilder setOfflinePinned(boolean offlinePinned) {
        this.offlinePinned = offlinePinned;
        return this;
    }

    public HLSAssetBuilder setUrl(URL url) {
        super.url = url;
        return this;
    }

    /**
     * Maps true to mode 2 and false to mode 0; the params constructor may still force 0 when SDK
     * encryption is disabled.
     */
    public HLSAssetBuilder setEncryptionMode(boolean offlinePinned) {
        super.encryptionMode = offlinePinned ? 2 : 0;
        return this;
    }

    public HLSAssetBuilder setDeferred(boolean deferred) {
        super.deferred = deferred;
        return this;
    }

    public HLSAssetBuilder setAncillaryFiles(List<AncillaryFile> ancillaryFiles) {
        // Copies the caller's list so later changes to it do not reach the builder; a null list
        // throws NullPointerException.
        this.ancillaryFiles = new ArrayList<>(ancillaryFiles);
        return this;
    }

    public HLSAssetBuilder setName(String name) {
        super.name = name;
        return this;
    }

    public HLSAssetBuilder setPermissionObserver(IQueue.IQueuedAssetPermissionObserver permissionObserver) {
        super.permissionObserver = permissionObserver;
        return this;
    }

    public HLSAssetBuilder setCategory(String category) {
        super.category = category;
        return this;
    }

    public HLSAssetBuilder setPrefetch(boolean prefetch) {
        super.prefetch = prefetch;
        return this;
    }
}
