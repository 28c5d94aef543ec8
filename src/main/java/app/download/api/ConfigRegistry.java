/*
 * Defines a string key-value settings store with a loaded flag. Registered listeners are told
 * through registryLoaded. It also returns a config URL and path from an Android context and client
 * settings.
 */
package app.download.api;

import android.content.Context;

public interface ConfigRegistry {

    void addListener(RegistryListener listener);

    String getSetting(String key);

    void removeListener(RegistryListener listener);

    void putSetting(String key, String value);

    boolean isLoaded();

    String getConfigUrl(Context context, ClientSettings settings);

    String getConfigPath(Context context, ClientSettings settings);

    interface RegistryListener {
        void registryLoaded();
    }
}
