package com.briridor.virtuososdk.client;

import android.os.Parcelable;

/**
 * A device entry as reported by the Backplane; Parcelable for passing between components.
 */
public interface IBackplaneDevice extends Parcelable {
    public String getDeviceName();

    public String getDeviceType();

    public String getDeviceId();

    public String getModel();

    public String getOsVersion();

    public String getRegistrationToken();

    public boolean isActive();
}
