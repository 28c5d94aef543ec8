/*
 * Fluent contract for the download settings. Each setter, and saveSettings, applySettings and
 * resetCellQuotaStart, returns ISettings, so calls can be chained and ended with saveSettings or
 * applySettings.
 */
package com.briridor.virtuososdk.client;

import android.os.Bundle;

/**
 * The download settings of the SDK. The setters stage a change; saveSettings writes the staged
 * changes and applySettings writes them and tells the engine which ones changed.
 */
public interface ISettings {
    ISettings saveSettings();

    /**
     * The parameter name gives the unit as bytes; getMaxStorage reads the value back as a long.
     */
    ISettings setMaxStorage(long bytes);

    ISettings setBandwidthLimit(long bytes);

    ISettings setAlwaysRequestPermission(boolean enabled);

    boolean isDestinationPathFixed();

    float getBatteryThreshold();

    String[] getAudioCodecsToDownload();

    long getMinFreeSpace();

    ISettings setMinFreeSpace(long headroom);

    boolean isDrmFailAsset();

    ISettings setPauseNotifications(boolean pause);

    boolean isAlwaysRequestPermission();

    String getDestinationPath();

    ISettings applySettings();

    long getBandwidthLimit();

    int getProgressUpdatePercent();

    ISettings setProgressUpdatePercent(int value);

    int getHttpSocketTimeout();

    long getMaxStorage();

    int getMaxSegmentErrors();

    ISettings setMaxSegmentErrors(int maxErrors);

    int getMaxConcurrency();

    boolean isExternalLock();

    int getThrottleDownload();

    /**
     * The setter name differs from its getter, getMaxConcurrency; the argument is a count of
     * connections.
     */
    ISettings setMaxConcurrent(int connections);

    boolean isQaDrmRefresh();

    /**
     * This is the only setter whose parameter names a time unit (milliseconds). It pairs with
     * setProgressUpdatePercent as the two progress-update settings.
     */
    ISettings setProgressUpdateTime(long millis);

    long getProgressUpdateTime();

    /**
     * Exists beside the float getBatteryThreshold as an int form; setBatteryThreshold takes only
     * the float.
     */
    int getBatteryThresholdPercent();

    int getFastplayCount();

    int getSegmentErrorHttpCode();

    boolean isPauseNotifications();

    boolean isAutoRenewDrmLicense();

    MimeTypeSettings getMimeTypeSettings();

    long getCellQuotaStart();

    int getHttpConnectionTimeout();

    LanguageSettings getLanguageSettings();

    /**
     * Takes no argument and returns ISettings for chaining; getCellQuotaStart reads the resulting
     * start value.
     */
    ISettings resetCellQuotaStart();

    Bundle getHttpHeaders();

    ISettings setBatteryThreshold(float value);
}
