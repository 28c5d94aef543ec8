/*
 * Bundles device, app and stream details for one viewer into an immutable value, with null checks
 * on construction and a copy path that rebuilds an instance with some fields replaced.
 * copy$default reads a bit mask to decide, field by field, whether to keep the source value or
 * take the new argument. It then hands the merged values to copy, which checks nulls again and
 * calls the constructor. equals, hashCode and toString all cover the twelve fields in constructor
 * order, so equal instances hash alike.
 */
package conviva.model;

import kotlin.jvm.internal.Intrinsics;

/**
 * Value holder for device and stream details; boxType is the only String field not passed to
 * Intrinsics.checkNotNullParameter, and skoOptedIn is a primitive so it can never be null.
 */
public final class ConvivaDeviceInfo {
    public final String affiliate;
    public final String appVersion;
    public final String assetName;
    public final String boxType;
    public final String customerType;
    public final String deviceDRMSecurityLevel;
    public final String networkType;
    public final String playbackDRMSecurityLevel;
    /**
     * Primitive, so equals compares it with ==, and hashCode adds 1 or 0 for it rather than
     * Boolean's own hash.
     */
    public final boolean skoOptedIn;
    public final String streamType;
    public final String streamUrl;
    public final String viewerId;

    /**
     * Ten of the eleven String parameters go through Intrinsics.checkNotNullParameter; boxType is stored without that call.
     */
    public ConvivaDeviceInfo(String viewerId, String streamUrl, String streamType, String appVersion, String networkType, String affiliate, String boxType, String assetName, String customerType, boolean skoOptedIn, String deviceDRMSecurityLevel, String playbackDRMSecurityLevel) {
        // All checks run before any assignment, so a null in any checked argument throws and no
        // instance is created. Only boxType may arrive as null.
        Intrinsics.checkNotNullParameter(viewerId, "viewerId");
        Intrinsics.checkNotNullParameter(streamUrl, "streamUrl");
        Intrinsics.checkNotNullParameter(streamType, "streamType");
        Intrinsics.checkNotNullParameter(appVersion, "appVersion");
        Intrinsics.checkNotNullParameter(networkType, "networkType");
        Intrinsics.checkNotNullParameter(affiliate, "affiliate");
        Intrinsics.checkNotNullParameter(assetName, "assetName");
        Intrinsics.checkNotNullParameter(customerType, "customerType");
        Intrinsics.checkNotNullParameter(deviceDRMSecurityLevel, "deviceDRMSecurityLevel");
        Intrinsics.checkNotNullParameter(playbackDRMSecurityLevel, "playbackDRMSecurityLevel");
        this.viewerId = viewerId;
        this.streamUrl = streamUrl;
        this.streamType = streamType;
        this.appVersion = appVersion;
        this.networkType = networkType;
        this.affiliate = affiliate;
        this.boxType = boxType;
        this.assetName = assetName;
        this.customerType = customerType;
        this.skoOptedIn = skoOptedIn;
        this.deviceDRMSecurityLevel = deviceDRMSecurityLevel;
        this.playbackDRMSecurityLevel = playbackDRMSecurityLevel;
    }

    /**
     * Each bit of mask stands for one parameter in declaration order, from 1 for viewerId up to
     * 2048 for playbackDRMSecurityLevel. A set bit keeps the source instance's field, and a clear
     * bit uses the argument. Example: mask 65 is 1 + 64, so viewerId and boxType come from
     * convivaDeviceInfo and the other ten fields come from the arguments. With mask 4095 every bit
     * is set, and the result equals the source.
     */
    public static ConvivaDeviceInfo copy$default(ConvivaDeviceInfo convivaDeviceInfo, String viewerId, String streamUrl, String streamType, String appVersion, String networkType, String affiliate, String boxType, String assetName, String customerType, boolean skoOptedIn, String deviceDRMSecurityLevel, String playbackDRMSecurityLevel, int mask, Object obj) {
        return convivaDeviceInfo.copy((mask & 1) != 0 ? convivaDeviceInfo.viewerId : viewerId, (mask & 2) != 0 ? convivaDeviceInfo.streamUrl : streamUrl, (mask & 4) != 0 ? convivaDeviceInfo.streamType : streamType, (mask & 8) != 0 ? convivaDeviceInfo.appVersion : appVersion, (mask & 16) != 0 ? convivaDeviceInfo.networkType : networkType, (mask & 32) != 0 ? convivaDeviceInfo.affiliate : affiliate, (mask & 64) != 0 ? convivaDeviceInfo.boxType : boxType, (mask & 128) != 0 ? convivaDeviceInfo.assetName : assetName, (mask & 256) != 0 ? convivaDeviceInfo.customerType : customerType, (mask & 512) != 0 ? convivaDeviceInfo.skoOptedIn : skoOptedIn, (mask & 1024) != 0 ? convivaDeviceInfo.deviceDRMSecurityLevel : deviceDRMSecurityLevel, (mask & 2048) != 0 ? convivaDeviceInfo.playbackDRMSecurityLevel : playbackDRMSecurityLevel);
    }

    /**
     * Repeats the constructor's Intrinsics.checkNotNullParameter calls, so fields that copy$default takes from the source
     * pass through them again.
     */
    public final ConvivaDeviceInfo copy(String viewerId, String streamUrl, String streamType, String appVersion, String networkType, String affiliate, String boxType, String assetName, String customerType, boolean skoOptedIn, String deviceDRMSecurityLevel, String playbackDRMSecurityLevel) {
        Intrinsics.checkNotNullParameter(viewerId, "viewerId");
        Intrinsics.checkNotNullParameter(streamUrl, "streamUrl");
        Intrinsics.checkNotNullParameter(streamType, "streamType");
        Intrinsics.checkNotNullParameter(appVersion, "appVersion");
        Intrinsics.checkNotNullParameter(networkType, "networkType");
        Intrinsics.checkNotNullParameter(affiliate, "affiliate");
        Intrinsics.checkNotNullParameter(assetName, "assetName");
        Intrinsics.checkNotNullParameter(customerType, "customerType");
        Intrinsics.checkNotNullParameter(deviceDRMSecurityLevel, "deviceDRMSecurityLevel");
        Intrinsics.checkNotNullParameter(playbackDRMSecurityLevel, "playbackDRMSecurityLevel");
        // The constructor runs the same ten checks once more, so on this path each checked value
        // is tested twice.
        return new ConvivaDeviceInfo(viewerId, streamUrl, streamType, appVersion, networkType, affiliate, boxType, assetName, customerType, skoOptedIn, deviceDRMSecurityLevel, playbackDRMSecurityLevel);
    }

    public final String getAffiliate() {
        return this.affiliate;
    }

    public final String getAppVersion() {
        return this.appVersion;
    }

    public final String getAssetName() {
        return this.assetName;
    }

    /**
     * May return null, since boxType is the one string the constructor does not check.
     */
    public final String getBoxType() {
        return this.boxType;
    }

    public final String getCustomerType() {
        return this.customerType;
    }

    public final String getDeviceDRMSecurityLevel() {
        return this.deviceDRMSecurityLevel;
    }

    public final String getNetworkType() {
        return this.networkType;
    }

    public final String getPlaybackDRMSecurityLevel() {
        return this.playbackDRMSecurityLevel;
    }

    public final String getStreamType() {
        return this.streamType;
    }

    public final String getStreamUrl() {
        return this.streamUrl;
    }

    public final String getViewerId() {
        return this.viewerId;
    }

    public final boolean isSkoOptedIn() {
        return this.skoOptedIn;
    }

    @Override
    public String toString() {
        // The label for skoOptedIn is isSkoOptedIn, matching the getter name rather than the field
        // name.
        return "ConvivaDeviceInfo(viewerId=" + this.viewerId + ", streamUrl=" + this.streamUrl + ", streamType=" + this.streamType + ", appVersion=" + this.appVersion + ", networkType=" + this.networkType + ", affiliate=" + this.affiliate + ", boxType=" + this.boxType + ", assetName=" + this.assetName + ", customerType=" + this.customerType + ", isSkoOptedIn=" + this.skoOptedIn + ", deviceDRMSecurityLevel=" + this.deviceDRMSecurityLevel + ", playbackDRMSecurityLevel=" + this.playbackDRMSecurityLevel + ")";
    }

    @Override
    public int hashCode() {
        // There is no primitive seed here: the fold starts from viewerId's hash times 31. It then
        // adds each later field's hash (0 for null) and multiplies by 31, in constructor order,
        // and the last field is added unmultiplied.
        String viewerId = this.viewerId;
        int hash = (viewerId != null ? viewerId.hashCode() : 0) * 31;
        String streamUrl = this.streamUrl;
        int hash2 = (hash + (streamUrl != null ? streamUrl.hashCode() : 0)) * 31;
        String streamType = this.streamType;
        int hash3 = (hash2 + (streamType != null ? streamType.hashCode() : 0)) * 31;
        String appVersion = this.appVersion;
        int hash4 = (hash3 + (appVersion != null ? appVersion.hashCode() : 0)) * 31;
        String networkType = this.networkType;
        int hash5 = (hash4 + (networkType != null ? networkType.hashCode() : 0)) * 31;
        String affiliate = this.affiliate;
        int hash6 = (hash5 + (affiliate != null ? affiliate.hashCode() : 0)) * 31;
        String boxType = this.boxType;
        int hash7 = (hash6 + (boxType != null ? boxType.hashCode() : 0)) * 31;
        String assetName = this.assetName;
        int hash8 = (hash7 + (assetName != null ? assetName.hashCode() : 0)) * 31;
        String customerType = this.customerType;
        int hash9 = (hash8 + (customerType != null ? customerType.hashCode() : 0)) * 31;
        boolean skoOptedIn = this.skoOptedIn;
        // true adds 1 and false adds 0. Example: two instances that differ only in skoOptedIn
        // differ by 1 here; that difference is multiplied by 31 on this line and again at the next
        // step, so the final hashes differ by 961.
        int hash10 = (hash9 + (skoOptedIn ? 1 : 0)) * 31;
        String deviceDRMSecurityLevel = this.deviceDRMSecurityLevel;
        int hash11 = (hash10 + (deviceDRMSecurityLevel != null ? deviceDRMSecurityLevel.hashCode() : 0)) * 31;
        String playbackDRMSecurityLevel = this.playbackDRMSecurityLevel;
        return hash11 + (playbackDRMSecurityLevel != null ? playbackDRMSecurityLevel.hashCode() : 0);
    }

    @Override
    public boolean equals(Object obj) {
        // Same reference counts as equal without comparing fields. null and other types fail the
        // instanceof test below.
        if (this != obj) {
            if (obj instanceof ConvivaDeviceInfo) {
                ConvivaDeviceInfo convivaDeviceInfo = (ConvivaDeviceInfo) obj;
                // Fields are compared in constructor order. skoOptedIn uses == because it is
                // primitive, and Intrinsics.areEqual accepts null on either side, which matters
                // for boxType.
                if (Intrinsics.areEqual(this.viewerId, convivaDeviceInfo.viewerId) && Intrinsics.areEqual(this.streamUrl, convivaDeviceInfo.streamUrl) && Intrinsics.areEqual(this.streamType, convivaDeviceInfo.streamType) && Intrinsics.areEqual(this.appVersion, convivaDeviceInfo.appVersion) && Intrinsics.areEqual(this.networkType, convivaDeviceInfo.networkType) && Intrinsics.areEqual(this.affiliate, convivaDeviceInfo.affiliate) && Intrinsics.areEqual(this.boxType, convivaDeviceInfo.boxType) && Intrinsics.areEqual(this.assetName, convivaDeviceInfo.assetName) && Intrinsics.areEqual(this.customerType, convivaDeviceInfo.customerType) && this.skoOptedIn == convivaDeviceInfo.skoOptedIn && Intrinsics.areEqual(this.deviceDRMSecurityLevel, convivaDeviceInfo.deviceDRMSecurityLevel) && Intrinsics.areEqual(this.playbackDRMSecurityLevel, convivaDeviceInfo.playbackDRMSecurityLevel)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }
}
