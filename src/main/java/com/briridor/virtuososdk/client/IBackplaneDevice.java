/*
 * Parcelable record of one Backplane device. Getters return its ids, model and versions, and
 * isCurrentDevice marks the device running this SDK.
 */
package com.briridor.virtuososdk.client;

import android.os.Parcelable;

public interface IBackplaneDevice extends Parcelable {
    public String getDeviceId();

    public String getDeviceVersion();

    public String getExternalDeviceId();

    /** True for the device this SDK runs on. */
    public boolean isCurrentDevice();

    public String getDeviceModel();

    public String getProtocolVersion();

    public String getClientVersion();
}
