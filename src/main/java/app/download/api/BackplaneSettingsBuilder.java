/*
 * Fluent settings builder that is also an IBackplaneSettings. Every setter and toggle (secure,
 * threads, batch size, retries, intervals, credentials, host, base URL, region, limits) returns a
 * BackplaneSettingsBuilder. A matching set of getters reads the values back. save, copy,
 * clearCache and toSettings act on the builder as a whole.
 */
package app.download.api;

import com.briridor.virtuososdk.client.IBackplaneSettings;

import java.net.URL;

public interface BackplaneSettingsBuilder extends IBackplaneSettings {
    /**
     * Setters return the builder type instead of void, so calls such as setHost(h).setSecure(true)
     * can be chained. save returns void and cannot be followed by another call in the same chain.
     */
    BackplaneSettingsBuilder setSecure(boolean enabled);

    BackplaneSettingsBuilder setThreadCount(int threadCount);

    BackplaneSettingsBuilder setBatchSize(long batchSize);

    BackplaneSettingsBuilder setRetryDelay(long retryDelay);

    BackplaneSettingsBuilder setPollInterval(long pollInterval);

    BackplaneSettingsBuilder setAutoStart(boolean autoStart);

    BackplaneSettingsBuilder enableCache();

    BackplaneSettingsBuilder incrementLaunchCount();

    BackplaneSettingsBuilder setMaxBytes(long maxBytes);

    BackplaneSettingsBuilder setMaxRetries(long maxRetries);

    BackplaneSettingsBuilder setPath(String path);

    BackplaneSettingsBuilder setVersion(int version);

    BackplaneSettingsBuilder enableDebug();

    BackplaneSettingsBuilder reset();

    BackplaneSettingsBuilder enableLogging();

    BackplaneSettingsBuilder setSecret(String secret);

    BackplaneSettingsBuilder setToken(String token);

    BackplaneSettingsBuilder setKey(String key);

    BackplaneSettingsBuilder setUser(String user);

    BackplaneSettingsBuilder setPassword(String password);

    BackplaneSettingsBuilder setMaxAge(long maxAge);

    BackplaneSettingsBuilder setMinInterval(long minInterval);

    BackplaneSettingsBuilder setBackplaneMdd(long maxDownloads);

    BackplaneSettingsBuilder setTimeout(long timeout);

    BackplaneSettingsBuilder setLifetime(long lifetime);

    BackplaneSettingsBuilder setRegionName(String regionName);

    /**
     * setBaseUrl takes a java.net.URL, while getBaseUrl returns a String. Reading the value back
     * gives text, not the URL object.
     */
    BackplaneSettingsBuilder setBaseUrl(URL baseUrl);

    BackplaneSettingsBuilder setHost(String host);

    BackplaneSettingsBuilder setLaunchFrequency(int frequency);

    BackplaneSettingsBuilder withDefaults();

    void save();

    BackplaneSettingsBuilder copy();

    void clearCache();

    String getUserAgent2();

    IBackplaneSettings toSettings();

    String getBaseUrl();

    String getPath();

    int getPort();

    boolean isSecure();

    String getRegion2();

    long getBatchSize();

    int getThreadCount();

    long getPollInterval2();

    boolean isEnabled2();

    boolean isAutoStart();

    int getRetryCount();

    boolean isDebug2();

    long getBackplaneMoff();

    long getBackplaneMdd();
}
