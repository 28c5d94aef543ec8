/*
 * Holds the shared state of a downloadable asset in public fields and exposes it through
 * IEngVAsset getters and setters, several of which read or write a field whose name differs from
 * the method's. Both constructors apply the same defaults after the VirtuosoIdentifier constructor
 * runs. The download state changes through setStatus2, which consults AssetStateTransitions, while
 * setRetryCount writes the same field directly. writeToParcel appends these fields after the
 * superclass's, and readFromParcel reads them back in the same order, so the two methods must
 * change together.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.media.engine.asset.state.AssetStateTransitions;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Common asset state, read from and written to a Parcel field by field.
 */
abstract public class VirtuosoAsset extends VirtuosoIdentifier implements IEngVAsset {
    public String assetId;
    public String url;

    /**
     * Written by setFileSize and returned by getDateAdded.
     */
    public long lastPosition;
    /**
     * Written by setLastWatched and returned by getTotalBytes; -1 means unset.
     */
    public long expireTime;
    /**
     * Written by setLastUpdate and returned by getDownloadedBytes; -1 means unset.
     */
    public long resumePoint;
    /**
     * Written by setSize, which rejects negatives, and returned by getEndTime.
     */
    public long errorCount;
    /**
     * Written by setDeleteAfter and returned by getSizeBytes; defaults to Long.MAX_VALUE.
     */
    public long sizeLimit;
    public long expiryTime;

    /**
     * Written by setStatus and returned by getRetryCount; defaults to -1.
     */
    public int retryLimit;
    /**
     * Written by setType and returned by getPriority.
     */
    public int priority;
    /**
     * Written by setPriority and returned by getRetryCount2; defaults to -1.
     */
    public int errorCode;

    /**
     * Returned by isAvailable and written by setPaused.
     */
    public boolean isEnabled;
    public double expectedSize;
    /**
     * Defaults to -1, and getFractionComplete uses it only when expectedSize is not positive.
     */
    public double estimatedSize;

    public boolean forced;
    public boolean paused;
    public boolean fastPlay;
    public boolean dirty;
    public boolean deletable;

    public String tag;

    public long startTime;
    /**
     * Written by setQuality and returned by getSize.
     */
    public int retryCount;
    /**
     * Holds the download state. getDownloadState returns it, setStatus2 changes it through the
     * transition rules, and setRetryCount changes it without them. The value 10 makes
     * getFractionComplete report 1.0.
     */
    public int state;
    public int adSupport;
    /**
     * Written by setErrorThreshold and returned by getState.
     */
    public int errorThreshold;


    public IAssetPermission permission;
    public String description;
    public String headers;
    /**
     * Each constructor creates this object, so readFromParcel can call set on it instead of
     * assigning a new one.
     */
    public CommonUtil.AtomicDouble downloadedSize;

    public VirtuosoAsset() {
        super();
        tag = "";
        state = 0;
        retryCount = 0;
        isEnabled = true;
        priority = 0;
        errorThreshold = 0;
        expectedSize = 0.0;
        // -1 marks an unknown estimated size, which getFractionComplete skips.
        estimatedSize = -1.0;
        downloadedSize = new CommonUtil.AtomicDouble(0.0);
        lastPosition = 0;
        sizeLimit = Long.MAX_VALUE;
        // resumePoint and expireTime start at -1, the same value that setLastUpdate and
        // setLastWatched store for negative input.
        resumePoint = -1;
        expireTime = -1;
        forced = false;
        paused = false;
        adSupport = 0;
        retryLimit = -1;
        fastPlay = false;
        dirty = false;
        deletable = true;
        errorCode = -1;
        // tag ends as null here, so getTag returns null for a new asset.
        tag = null;
    }

    public VirtuosoAsset(int type, int id) {
        // Passes type and id to VirtuosoIdentifier, then applies the same defaults as the
        // no-argument constructor.
        super(type,id);
        tag = "";
        state = 0;
        retryCount = 0;
        isEnabled = true;
        priority = 0;
        errorThreshold = 0;
        expectedSize = 0.0;
        estimatedSize = -1.0;
        downloadedSize = new CommonUtil.AtomicDouble(0.0);
        lastPosition = 0;
        sizeLimit = Long.MAX_VALUE;
        resumePoint = -1;
        expireTime = -1;
        forced = false;
        paused = false;
        adSupport = 0;
        retryLimit = -1;
        fastPlay = false;
        dirty = false;
        deletable = true;
        errorCode = -1;
        tag = null;
    }

    @Override
    public boolean isAvailable() {
        return isEnabled;
    }

    @Override
    public IAssetPermission getPermission() {
        return permission;
    }

    @Override
    public void setPermission(IAssetPermission permission) {
        this.permission = permission;
    }

    @Override
    public void setPriority(int priority) {
        errorCode = priority;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public int getDownloadState() {
        return state;
    }

    @Override
    public int getState() {
        return errorThreshold;
    }

    @Override
    public int getAdSupport() {
        return adSupport;
    }

    @Override
    public String getAssetId() {
        return assetId;
    }

    @Override
    public String getDescription() {
        return description;
    }



    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getEndTime() {
        return errorCount;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public boolean isFastPlay() {return fastPlay;}

    /**
     * Returns the serialized form of the asset permission.
     */
    @Override
    public String getLocalUrl() {
        // Uses the same Common.Serializer form that writeToParcel stores for the permission.
        return Common.Serializer.serialize(permission);
    }

    /**
     * returns the url
     * @return URL associated with this asset
     */
    @Override
    public String getLocalPath() {
        return url;
    }

    public String getHeaders() {
        return headers;
    }

    @Override
    public int getSize() {
        return retryCount;
    }

    @Override
    public int getRetryCount() {
        return retryLimit;
    }

    @Override
    public int getRetryCount2() {
        return errorCode;
    }

    @Override
    public double getExpectedSize() {return expectedSize; }

    @Override
    public double getContentLength() { return estimatedSize; }

    /**
     * Returns the downloaded amount, never below 0.
     */
    @Override
    public double getCurrentSize() {
        double rc = downloadedSize.get();
        // setCurrentSize stores negative values unchanged; only this reader clamps them to 0.
        if ( rc < 0) rc = 0;
        return rc;
    }

    @Override
    public void setCurrentSize(double size)
    {
        downloadedSize.set(size);
    }


    /**
     * Returns the stored headers as a Bundle.
     */
    @Override
    public Bundle getExtras(){
        Bundle bundle = CommonUtil.jsonToBundle(headers, "headers");
        return bundle;
    }

    @Override
    public long getSizeBytes() {
        return sizeLimit;
    }

    @Override
    public long getDownloadedBytes() {
        return resumePoint;
    }

    @Override
    public long getTotalBytes() {
        return expireTime;
    }

    @Override
    public long getExpiryTime() {
        return expiryTime;
    }

    @Override
    public long getDateAdded() {
        return lastPosition;
    }

    /**
     * Returns the downloaded share of the expected (or else estimated) size, rounded to
     * three decimals and at least 0.001; 0 when no size is known, 1.0 in state 10.
     */
    @Override
    public double getFractionComplete() {
        // State 10 returns complete whatever the sizes are.
        if (state == 10) {
            return 1.0;
        }
        // expectedSize is used first. estimatedSize is the fallback when expectedSize is 0 or
        // negative, which includes the -1 that setExpectedSize stores.
        double asset_size = getExpectedSize();
        if (asset_size <= 0.0) {
            asset_size = getContentLength();
        }
        if (asset_size <= 0.0) {
            return 0.0;
        }
        // Reads downloadedSize directly rather than through getCurrentSize, so a negative amount
        // gives a negative ratio, which the floor below raises to 0.001.
        double asset_rate = downloadedSize.get() / asset_size;
        if (asset_rate < .001) {
            asset_rate = .001; // smallest we show
        }
        // Rounds to three decimals. For 1 of 3 bytes the ratio is 0.3333, times 1000 is 333.33,
        // which rounds to 333, giving 0.333. For 1 of 2000 the ratio is 0.0005, which the floor
        // raises to 0.001.
        double round_off = (double) (Math.round(asset_rate * 1000)) / 1000.0;
        return round_off;
    }

    /**
     * Returns true if the asset is marked as dirty.
     */
    public boolean isDirty() {
        return dirty;
    }

    public boolean isForced() {return forced;}

    public boolean isPaused() { return paused;}

    public boolean isDeletable() { return deletable; }

    /**
     * Constructs an output string for debugging.
     *
     * @return Basic asset info in a String
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // expectedSize is cast to long, which drops any fraction, and a size stored as -1 prints
        // as -1.
        return "VirtuosoAsset:[ asset: " + assetId + ", curr_size: " + downloadedSize.longValue() + ", expected_size: " + (long) expectedSize + "]";
    }

    @Override
    public void setDownloadedBytes(long val) {
        // Stores into startTime, the value that getStartTime returns.
        startTime = val;
    }

    @Override
    public void setExpiryTime(long val) {
        expiryTime = val;
    }

    @Override
    public void setLastUpdate(long unixTime) {
        // Any negative time is normalized to -1.
        resumePoint = unixTime < 0 ? -1 : unixTime;
    }

    @Override
    public void setLastWatched(long unixTime) {
        expireTime = unixTime < 0 ? -1 : unixTime;
    }

    @Override
    public void setFastPlay(boolean fastPlay) {
        this.fastPlay = fastPlay;
    }

    @Override
    public void setContentLength(double val) {
        // Stored without clamping, unlike setExpectedSize; getFractionComplete treats any value
        // not above 0 as unknown.
        estimatedSize = val;
    }

    @Override
    public void setExpectedSize(double val) {
        // Negative values collapse to -1, which getFractionComplete treats as no size.
        expectedSize = (val < 0) ? -1 : val;
    }

    @Override
    public void setFileSize(long val) {
        lastPosition = val;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public void setSize(long val) {
        // Zero is accepted; only negative values throw.
        if (val < 0) {
            throw new IllegalArgumentException("aErrorCount must be greater than or equal 0");
        }
        errorCount = val;
    }

    @Override
    public void setRetryCount(int val) {
        // Writes state directly, bypassing the transition check in setStatus2.
        state = val;
    }

    @Override
    public void setDeleteAfter(long val) {
        sizeLimit = val;
    }

    public void setAssetId(String val) {
        // TextUtils.isEmpty treats null as empty, so null also throws.
        if (TextUtils.isEmpty(val)) {
            throw new IllegalArgumentException("aAssetId must be provided");
        }
        this.assetId = val;
    }

    @Override
    public void setStatus(int val) {
        retryLimit = val;
    }

    @Override
    public void setType(int val) {
        priority = val;
    }

    public void setUrl(String val) {
        if (TextUtils.isEmpty(val)) {
            throw new IllegalArgumentException("aAssetUrl must be provided");
        }
        try {
            // The URL constructor only parses: it checks the form and that the protocol is known,
            // without any network request.
            new URL(val);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("aAssetUrl must be a valid URL");
        }
        url = val;
    }

    @Override
    public void setQuality(int val) {
        retryCount = val;
    }

    @Override
    public void setErrorThreshold(int val) {
        errorThreshold = val;
    }

    public void setForced(boolean forced) {this.forced = forced;}
    @Override
    public void setPaused(boolean paused) { this.isEnabled = paused; }
    public void setPaused2(boolean paused) { this.paused = paused; }
    @Override
    public void setStatus2(int status) {
        // The transition rules decide the resulting state; a refused transition keeps the current one.
        int resolved = AssetStateTransitions.resolve(state, status);
        if (resolved == AssetStateTransitions.REJECTED) {
            // Illegal attempt to alter the asset state!
            CnCLogger.Log.warn("Prevented attempt to transition asset from " + Common.AssetState.toName(state) + " to " + Common.AssetState.toName(status));
        } else if (resolved != status) {
            CnCLogger.Log.warn("Altering attempt to transition asset from " + Common.AssetState.toName(state) + " to " + Common.AssetState.toName(status) + " replacing with " + resolved);
            // state takes the substituted value, not the one requested.
            state = resolved;
        } else {
            state = status;
        }
    }

    @Override
    public void setAdSupport(int adSupport) {
        // The value is the asset's ad support, kept only when ad support is enabled in the
        // manifest; otherwise the previous value stays.
        if (CommonUtil.getSdkSettings().adSupportEnabled)
            this.adSupport = adSupport;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }


    @Override
    public void readFromParcel(Parcel dest) {
        // The superclass fields come first in the parcel, matching writeToParcel.
        super.readFromParcel(dest);
        tag = readNullableString(dest);
        state = dest.readInt();
        expiryTime = dest.readLong();
        retryCount = dest.readInt();
        // A flag reads as true only for exactly 1; writeToParcel writes only 1 or 0.
        isEnabled = (dest.readInt() == 1);
        startTime = dest.readLong();
        priority = dest.readInt();
        errorThreshold = dest.readInt();
        url = readNullableString(dest);
        assetId = readNullableString(dest);
        description = readNullableString(dest);
        expectedSize = dest.readDouble();
        estimatedSize = dest.readDouble();
        downloadedSize.set(dest.readDouble());
        errorCount = dest.readLong();
        lastPosition = dest.readLong();
        sizeLimit = dest.readLong();
        expireTime = dest.readLong();
        resumePoint = dest.readLong();
        forced = ((dest.readInt() == 1));
        paused = ((dest.readInt() == 1));
        headers = readNullableString(dest);
        errorCode = dest.readInt();
        String sh = readNullableString(dest);
        // The permission travels as its serialized string and is cast back to IAssetPermission
        // after deserializing.
        permission = (IAssetPermission)Common.Serializer.deserialize(sh);
        retryLimit = dest.readInt();
        adSupport = dest.readInt();
        fastPlay = ((dest.readInt() == 1));
        dirty = (dest.readInt() == 1);
        deletable = (dest.readInt() == 1);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        writeNullableString(dest, tag);
        // Each value here must match the type and position of its read in readFromParcel, so a new
        // field goes at the same place in both methods.
        dest.writeInt(state);
        dest.writeLong(expiryTime);
        dest.writeInt(retryCount);
        dest.writeInt(isEnabled ? 1 : 0);
        dest.writeLong(startTime);
        dest.writeInt(priority);
        dest.writeInt(errorThreshold);
        writeNullableString(dest, url);
        writeNullableString(dest, assetId);
        writeNullableString(dest, description);
        dest.writeDouble(expectedSize);
        dest.writeDouble(estimatedSize);
        dest.writeDouble(downloadedSize.get());
        dest.writeLong(errorCount);
        dest.writeLong(lastPosition);
        dest.writeLong(sizeLimit);
        dest.writeLong(expireTime);
        dest.writeLong(resumePoint);
        dest.writeInt(forced ? 1 : 0);
        dest.writeInt(paused ? 1 : 0);
        writeNullableString(dest, headers);
        dest.writeInt(errorCode);
        String sh = Common.Serializer.serialize(permission);
        writeNullableString(dest, sh);
        dest.writeInt(retryLimit);
        dest.writeInt(adSupport);
        dest.writeInt(fastPlay ? 1 : 0);
        dest.writeInt(dirty ? 1 : 0);
        dest.writeInt(deletable ? 1 : 0);
    }

}
