package com.briridor.virtuososdk.client;

import java.net.URL;

/**
 * Read-only view of the Backplane configuration, with getters only and no setters. getDeviceId
 * returns this device's id, while getServerUrl returns a parsed URL. Retry, poll, heartbeat
 * and timeout values are plain longs, and this interface states no unit for them.
 */
public interface IBackplaneSettings {

    /**
     * Is the Backplane enabled?
     *
     * @return True if the Backplane is enabled, False otherwise.
     */
    public boolean isEnabled();

    /**
     * Are debug messages enabled for the Backplane?
     *
     * @return True if enabled, False otherwise.
     */
    public boolean isDebug();

    /** Get the Backplane region as a string. */
    public String getRegion();

    /** Get the Backplane retry delay */
    public long getRetryDelay();

    /** Get the Backplane poll interval */
    public long getPollInterval();

    /** Get the Backplane maximum retry count */
    public long getMaxRetries();

    /** Get the Backplane heartbeat interval */
    public long getHeartbeatInterval();

    /** Get the Backplane connect timeout */
    public long getConnectTimeout();

    /** Get the Backplane maximum device count */
    public long getMaxDevices();

    /** Get this device's Backplane device id */
    public String getDeviceId();

    /** Get the Backplane base server URL */
    public URL getServerUrl();

    /** Get the Backplane account ID */
    public String getAccountId();

    /** Get the Backplane application API key */
    public String getApiKey();

    /** Get the Backplane user agent string */
    public String getUserAgent();
}
