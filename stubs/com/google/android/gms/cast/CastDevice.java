// Stand-in for the Play services cast framework's CastDevice (play-services-cast-framework is not
// served; a cast receiver on the network is not rebuilt).
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice {
    private final String deviceId;
    private final String friendlyName;

    public CastDevice(String deviceId, String friendlyName) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /** The device that a media route's extras name, or null for a route that is no cast device. */
    public static CastDevice getFromBundle(Bundle extras) {
        String deviceId = extras == null ? null : extras.getString("com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID");
        return deviceId == null ? null : new CastDevice(deviceId, extras.getString("com.google.android.gms.cast.EXTRA_CAST_DEVICE_NAME"));
    }

    public void putInBundle(Bundle bundle) {
        bundle.putString("com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID", deviceId);
        bundle.putString("com.google.android.gms.cast.EXTRA_CAST_DEVICE_NAME", friendlyName);
    }
}
