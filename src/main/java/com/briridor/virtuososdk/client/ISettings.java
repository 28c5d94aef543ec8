package com.briridor.virtuososdk.client;

import android.os.Bundle;

/**
 * The settings that control download operation for the download engine.
 */
public interface ISettings {
    /**
     * Enable all settings.
     */
    public ISettings enableAll();

    /**
     * Reset the settings to the defaults.
     */

    public ISettings resetDefaults();

    /**
     * Set the bandwidth limit.
     *
     * @param maxBandwidthBytes maximum bandwidth
     */
    public ISettings setBandwidthLimit(long maxBandwidthBytes);

    /**
     * Set the queue size.
     *
     * @param maxQueueSize - number of assets
     */
    public ISettings setQueueSize(int maxQueueSize);

    /**
     * Set the maximum number of concurrent downloads
     *
     * @param maxParallelDownloads - number of parallel downloads
     */
    public ISettings setMaxConcurrent(int maxParallelDownloads);

    /**
     * Set the auto resume flag.
     *
     * @param autoPause the flag
     */
    public ISettings setAutoResume(boolean autoPause);

    /**
     * Set the retry limit.
     *
     * @param limit the limit of attempts
     */
    public ISettings setRetryLimit(int limit);

    /**
     * Set the maximum asset size.
     *
     * @param value the limit
     */
    public ISettings setMaxAssetSize(long value);

    /**
     * Set the minimum free space
     */
    public ISettings setMinFreeSpace(long value);

    /**
     * Set the bandwidth factor
     */
    public ISettings setBandwidthFactor(float bandwidthFactor);

    /**
     * Set the connection timeout
     */
    public ISettings setConnectionTimeout(long value);

    /**
     * Set whether downloads happen on wifi only.
     *
     * @param wifiOnly
     */
    public ISettings setWifiOnly(boolean wifiOnly);

    /**
     * @return the download policy
     */
    public int getDownloadPolicy();

    /**
     * @return the storage strategy policy
     */
    public int getStorageStrategy();

    /**
     * Return the maximum storage
     *
     * @return the limit
     */
    public long getMaxStorage();

    /**
     * Return the minimum free space
     *
     * @return the minimum free space
     */
    public long getMinFreeSpace();

    /**
     * Return the bandwidth factor
     *
     * @return the float value
     */
    public float getBandwidthFactor();

    /**
     * Return the bandwidth limit.
     *
     * @return The bandwidthLimit.
     */
    public long getBandwidthLimit();

    /**
     * Return whether downloads happen on wifi only
     *
     * @return the boolean for wifi only
     */
    public boolean isWifiOnly();

    /**
     * Return the auto resume flag
     *
     * @return the flag
     */
    public boolean isAutoResume();

    /**
     * Return the background enabled flag
     *
     * @return the flag
     */
    public boolean isBackgroundEnabled();

    /**
     * Return the queue size.
     *
     * @return the limit
     */
    public int getQueueSize();

    /**
     * Returns the maximum number of concurrent downloads.
     *
     * @return the limit
     */
    public int getMaxConcurrency();

    /**
     * Returns the maximum asset size.
     *
     * @return the limit
     */
    public long getMaxAssetSize();

    /**
     * Returns the cache directory.
     *
     * @return the directory name
     */
    public String getCacheDirectory();

    /**
     * Returns the connection timeout.
     *
     * @return the timeout
     */
    public long getConnectionTimeout();

    /**
     * Returns the retry limit
     *
     * @return the limit
     */
    public int getMaxRetries();

    /**
     * Returns whether the download engine is secure only.
     *
     * @return the flag
     */
    public boolean isSecureOnly();

    /**
     * Returns whether the download engine is verbose.
     *
     * @return the flag
     */
    public boolean isVerbose();

    /**
     * Returns the priority
     *
     * @return the priority
     */
    public int getPriority();

    /**
     * @return the headers
     */
    public String[] getHeaders();

    /**
     * @return - a helper class to retrieve language settings
     */
    LanguageSettings getLanguageSettings();

    /**
     * @return the network policy
     */
    public int getNetworkPolicy();

    /**
     * Produce a copy of the extras bundle.
     *
     * @return {@link Bundle} from the SDK
     */
    public Bundle getExtras();

    /**
     * @return A helper class to retrieve mime type settings
     */
    MimeTypeSettings getMimeTypeSettings();
}
