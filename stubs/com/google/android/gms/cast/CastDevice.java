// Stand-in for the Play services cast framework's CastDevice (play-services-cast-framework is not
// served; a cast receiver on the network is not rebuilt).
package com.google.android.gms.cast;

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
}
