/*
 * Contract for storing the offline configuration and a recovery flag, and for clearing both.
 */
package app.settings;

import app.offline.OfflineConfig;

public interface SettingsStore {
    void clear();

    void clearRecoveryFlag();

    OfflineConfig getConfig();

    boolean hasRecoveryFlag();

    void saveConfig(OfflineConfig offlineConfig);

    void setRecoveryFlag();
}
