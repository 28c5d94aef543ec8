/*
 * Carries the settings for one asset to be downloaded and moves them across Android parcels.
 * Values come either from a builder through the full constructor, or from a Parcel through the
 * reading constructor. The full constructor sets encryptionMode to 0 unless the SDK settings
 * enable encryption. writeToParcel and the Parcel constructor must keep the same field order, and
 * subclasses append their own fields after calling the base versions.
 */
package com.briridor.virtuososdk.client.builders;

import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class AssetParams implements Parcelable {

    public final String assetId;
    public final String category;
    public final int priority;
    public final int bitrate;
    public final URL url;
    public final String name;
    public final boolean deferred;
    public final boolean cacheable;
    public final AssetBuilder.AssetParamsType type;
    public final ISegmentedAssetFromParserObserver parserObserver;
    public final IQueue.IQueuedAssetPermissionObserver permissionObserver;
    /**
     * This is the only non-final field, so it can be set after construction, and it is carried
     * through parcels.
     */
    public String metadata;
    public final ArrayList<AncillaryFile> ancillaryFiles;
    public final boolean prefetch;
    public final int encryptionMode;

    /**
     * Reads fields in exactly the order writeToParcel writes them; a missing or shifted field
     * would misalign every later read.
     */
    public AssetParams(Parcel in)    {
        assetId = in.readString();
        category = in.readString();
        URL u = null;
        try {
            String urlString = in.readString();
            // A null string, written when url was null, leaves url null. A malformed string is
            // logged and also leaves url null instead of failing the read.
            if (urlString != null) {
                u = new URL(urlString);
            }
        } catch (MalformedURLException me) {
            CnCLogger.Log.warn("Malformed url in asset params");
        }
        url = u;
        priority = in.readInt();
        bitrate = in.readInt();
        // Booleans travel as ints, and only 1 reads as true, matching the 1/0 written on the other
        // side.
        deferred = in.readInt() == 1;
        cacheable = in.readInt() == 1;
        int t = in.readInt();
        // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException here.
        type = AssetBuilder.AssetParamsType.values()[t];
        metadata = in.readString();
        // Name, observers and ancillary files are not transferred through the parcel
        name = null;
        parserObserver = null;
        permissionObserver = null;
        ancillaryFiles = null;
        prefetch = in.readInt() == 1;
        // Taken as written, without consulting the SDK encryption setting again.
        encryptionMode = in.readInt();
    }

    /**
     * Delegates with prefetch set to false.
     */
    public AssetParams(AssetBuilder.AssetParamsType type,
                          String assetId,
                          String name,
                          String category,
                          boolean cacheable,
                          URL url,
                          int priority,
                          int bitrate,
                          boolean defer,
                          int encryptionMode,
                          ISegmentedAssetFromParserObserver parserObserver,
                          IQueue.IQueuedAssetPermissionObserver permissionObserver,
                          ArrayList<AncillaryFile> ancillaryFiles) { this(type, assetId, name, category, cacheable, url, priority, bitrate, defer, encryptionMode, parserObserver, permissionObserver, ancillaryFiles, false); }
    public AssetParams(AssetBuilder.AssetParamsType type,
                          String assetId,
                          String name,
                          String category,
                          boolean cacheable,
                          URL url,
                          int priority,
                          int bitrate,
                          boolean defer,
                          int encryptionMode,
                          ISegmentedAssetFromParserObserver parserObserver,
                          IQueue.IQueuedAssetPermissionObserver permissionObserver,
                          ArrayList<AncillaryFile> ancillaryFiles,
                          boolean prefetch) {
        this.type = type;
        this.assetId = assetId;
        this.name = name;
        this.category = category;
        this.cacheable = cacheable;
        this.url = url;
        this.priority = priority;
        this.bitrate = bitrate;
        this.deferred = defer;
        this.parserObserver = parserObserver;
        this.permissionObserver = permissionObserver;
        this.ancillaryFiles = ancillaryFiles;
        this.prefetch = prefetch;
        // The requested encryption mode only applies when the SDK settings enable it
        if (!CommonUtil.getSdkSettings().encryptionEnabled) {
            this.encryptionMode = 0;
        } else {
            this.encryptionMode = encryptionMode;
        }
    }

    public String getAssetId() {
        return assetId;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public int getEncryptionMode() {
        return encryptionMode;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    public AssetBuilder.AssetParamsType getType() {
        return type;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getPriority() {
        return priority;
    }

    public URL getUrl() {
        return url;
    }

    public String getCategory() {
        return category;
    }

    public boolean isPrefetch() {
        return prefetch;
    }

    public boolean isDeferred() {
        return deferred;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(assetId);
        dest.writeString(category);
        // Writes null for a missing url so the reader can tell it apart from a real address.
        dest.writeString(url != null ? url.toString() : null);
        dest.writeInt(priority);
        dest.writeInt(bitrate);
        dest.writeInt(deferred ? 1 : 0);
        dest.writeInt(cacheable ? 1 : 0);
        // Stores the enum by position, so the constant order in AssetParamsType must stay stable
        // for stored parcels to read back.
        dest.writeInt(type.ordinal());
        dest.writeString(metadata);
        dest.writeInt(prefetch ? 1 : 0);
        dest.writeInt(encryptionMode);
    }

    /**
     * Android looks up this static field by name to rebuild instances; subclasses declare their
     * own so that they come back as the subclass.
     */
    public static final Creator CREATOR = new Creator<AssetParams>() {
        @Override
        public AssetParams createFromParcel(Parcel in) {
            return new AssetParams(in);
        }

        @Override
        public AssetParams[] newArray(int size) {
            return new AssetParams[size];
        }
    };
}
