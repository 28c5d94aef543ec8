package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.offline.OfflineConfig;
import app.offline.VirtuosoConfig;

@RunWith(RobolectricTestRunner.class)
public class OfflineSettingsStoreTest {

    @Test
    public void configIsStoredEncryptedReadBackByANewStoreAndCleared() {
        Context context = RuntimeEnvironment.getApplication();
        OfflineConfig config = new OfflineConfig(new VirtuosoConfig("http://127.0.0.1:8080/bp", "signature", "key-123", "user-7"), 2048, 256, false);

        OfflineSettingsStore store = new OfflineSettingsStore(context);
        store.saveConfig(config);
        store.setRecoveryFlag();

        OfflineSettingsStore reopened = new OfflineSettingsStore(context);
        assertEquals(config, reopened.getConfig());
        assertTrue(reopened.hasRecoveryFlag());
        String onDisk = context.getSharedPreferences("offline_settings_enc", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(onDisk.contains("backplaneUrl"));
        assertFalse(onDisk.contains("user-7"));
        assertTrue(context.getSharedPreferences("offline_settings", Context.MODE_PRIVATE).getAll().isEmpty());

        reopened.clear();
        OfflineConfig cleared = new OfflineSettingsStore(context).getConfig();
        assertEquals("", cleared.getVirtuosoConfig().getBackplaneUrl());
        assertEquals(-1, cleared.getMaximumStorage());
    }
}
