/*
 * Persists the offline download configuration and a recovery flag in app preferences. The
 * preferences are opened lazily. An encrypted file backed by an Android keystore AES-256 key is
 * tried first; if opening it throws, that file is deleted and a plain file is used instead.
 * getConfig reads the stored values into an OfflineConfig once and caches it, saveConfig updates
 * the cache and the file together, and clear empties the cache, the open preferences and both
 * files.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import app.offline.OfflineConfig;
import app.offline.VirtuosoConfig;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;

public final class OfflineSettingsStore implements SettingsStore {
    /**
     * Cached copy: null until the first getConfig or saveConfig, and set back to null by clear so
     * that the next read reloads it.
     */
    public OfflineConfig config;
    public final Context context;
    public final Lazy prefs = LazyKt.lazy(new PrefsProvider());

    public final class PrefsProvider extends Lambda<SharedPreferences> implements Function0<SharedPreferences> {
        PrefsProvider() {
            super(0);
        }

        public final SharedPreferences invoke() {
            OfflineSettingsStore offlineSettingsStore = OfflineSettingsStore.this;
            SharedPreferences encryptedPrefs = null;
            Throwable failure = null;
            try {
                // Any Throwable is caught, so keystore and crypto errors as well as runtime
                // exceptions all lead to the fallback.
                encryptedPrefs = OfflineSettingsStore.getEncryptedPrefs(offlineSettingsStore);
            } catch (Throwable throwable) {
                failure = throwable;
            }
            if (failure != null) {
                // Removing the unreadable encrypted file lets a later attempt start from an empty
                // one; whatever it held is lost.
                OfflineSettingsStore.deletePrefsOf(OfflineSettingsStore.this, "offline_settings_enc");
            }
            // The plain file is opened even when encryption succeeded, but is then not used.
            SharedPreferences sharedPreferences = OfflineSettingsStore.getContext(OfflineSettingsStore.this).getSharedPreferences("offline_settings", Context.MODE_PRIVATE);
            // an encrypted store that could not be opened falls back to the plain one
            return failure != null ? sharedPreferences : encryptedPrefs;
        }
    }

    public OfflineSettingsStore(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.context = context;
    }

    public final SharedPreferences getPrefs() {
        return (SharedPreferences) this.prefs.getValue();
    }

    @Override // app.settings.SettingsStore
    public boolean hasRecoveryFlag() {
        return getPrefs().getBoolean("isRecoveryAfterRemoteUnregister", false);
    }

    @Override // app.settings.SettingsStore
    public void setRecoveryFlag() {
        // commit writes synchronously, so the flag is stored before this returns, unlike
        // saveConfig, which uses apply.
        getPrefs().edit().putBoolean("isRecoveryAfterRemoteUnregister", true).commit();
    }

    @Override // app.settings.SettingsStore
    public void clearRecoveryFlag() {
        getPrefs().edit().putBoolean("isRecoveryAfterRemoteUnregister", false).commit();
    }

    @Override // app.settings.SettingsStore
    public OfflineConfig getConfig() {
        // Loads only on the first call; later calls return the cached object without reading the
        // file again.
        if (this.config == null) {
            loadConfig();
        }
        return this.config;
    }

    @Override // app.settings.SettingsStore
    public void saveConfig(OfflineConfig offlineConfig) {
        Intrinsics.checkParameterIsNotNull(offlineConfig, "config");
        // The cache is set before writing, and apply writes asynchronously, so getConfig returns
        // the new values at once even if the file does not hold them yet.
        this.config = offlineConfig;
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putString("appSignature", offlineConfig.getVirtuosoConfig().getAppSignature());
        edit.putString("backplaneUrl", offlineConfig.getVirtuosoConfig().getBackplaneUrl());
        edit.putString("appKey", offlineConfig.getVirtuosoConfig().getAppKey());
        edit.putString("userId", offlineConfig.getVirtuosoConfig().getUserId());
        edit.putInt("maximumStorage", offlineConfig.getMaximumStorage());
        edit.putInt("minimalHeadroom", offlineConfig.getMinimalHeadroom());
        edit.putBoolean("useDps", offlineConfig.isUseDps());
        edit.apply();
    }

    @Override // app.settings.SettingsStore
    public void clear() {
        synchronized (this) {
            this.config = null;
        }
        // The open preferences are emptied first because the Lazy keeps this instance after the
        // files are deleted; later reads through it then see only defaults.
        getPrefs().edit().clear().commit();
        deletePrefs("offline_settings_enc");
        deletePrefs("offline_settings");
    }

    public final SharedPreferences createEncryptedPrefs() throws IOException, GeneralSecurityException {
        SharedPreferences sharedPreferences;
        String message;
        if (Build.VERSION.SDK_INT >= 23) {
            // Purpose 3 means encrypt plus decrypt; the spec asks for a 256-bit GCM key without
            // padding under the alias given to MasterKey below, and the two aliases must match.
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder("_androidx_security_master_key_", 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build();
            Intrinsics.checkExpressionValueIsNotNull(spec, "KeyGenParameterSpec.Buil\u2026\n                .build()");
            MasterKey.Builder builder = new MasterKey.Builder(this.context, "_androidx_security_master_key_");
            builder.setKeyGenParameterSpec(spec);
            MasterKey masterKey = builder.build();
            Intrinsics.checkExpressionValueIsNotNull(masterKey, "MasterKey.Builder(contex\u2026\n                .build()");
            // Keys are encrypted with deterministic AES-SIV so they can still be looked up by
            // name, while values use AES-GCM.
            sharedPreferences = EncryptedSharedPreferences.create(this.context, "offline_settings_enc", masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            message = "EncryptedSharedPreferenc\u2026.AES256_GCM\n            )";
        } else {
            // Below API 23 there is no KeyGenParameterSpec, so the plain file is used directly and
            // the fallback is never needed.
            sharedPreferences = this.context.getSharedPreferences("offline_settings", Context.MODE_PRIVATE);
            message = "context.getSharedPrefere\u2026FS, Context.MODE_PRIVATE)";
        }
        Intrinsics.checkExpressionValueIsNotNull(sharedPreferences, message);
        return sharedPreferences;
    }

    public final void loadConfig() {
        synchronized (this) {
            SharedPreferences preferences = getPrefs();
            String backplaneUrl = preferences.getString("backplaneUrl", "");
            if (backplaneUrl == null) {
                backplaneUrl = "";
            }
            String appSignature = preferences.getString("appSignature", "");
            if (appSignature == null) {
                appSignature = "";
            }
            String appKey = preferences.getString("appKey", "");
            if (appKey == null) {
                appKey = "";
            }
            String userId = preferences.getString("userId", "");
            if (userId == null) {
                userId = "";
            }
            // Defaults for an empty file are empty strings for all four text values,
            // maximumStorage -1, minimalHeadroom 512 and useDps true; VirtuosoConfig takes
            // backplaneUrl before appSignature, unlike the order in saveConfig.
            this.config = new OfflineConfig(new VirtuosoConfig(backplaneUrl, appSignature, appKey, userId), preferences.getInt("maximumStorage", -1), preferences.getInt("minimalHeadroom", 512), preferences.getBoolean("useDps", true));
        }
    }

    public final void deletePrefs(String name) {
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                this.context.deleteSharedPreferences(name);
            } else {
                File filesDir = this.context.getFilesDir();
                Intrinsics.checkExpressionValueIsNotNull(filesDir, "context.filesDir");
                // Rebuilds the standard preferences path, so <data dir>/files gives <data
                // dir>/shared_prefs/offline_settings.xml.
                String path = filesDir.getParent() + File.separator + "shared_prefs" + File.separator + name + ".xml";
                new File(path).delete();
            }
        } catch (Throwable ignored) {
            // a preferences file that cannot be deleted is left as it is
        }
    }

    /**
     * Static helpers through which PrefsProvider reaches this store's context, the
     * encrypted-preferences creation and file deletion.
     */
    public static final Context getContext(OfflineSettingsStore offlineSettingsStore) {
        return offlineSettingsStore.context;
    }

    public static final SharedPreferences getEncryptedPrefs(OfflineSettingsStore offlineSettingsStore) throws IOException, GeneralSecurityException {
        return offlineSettingsStore.createEncryptedPrefs();
    }

    public static final void deletePrefsOf(OfflineSettingsStore offlineSettingsStore, String name) {
        offlineSettingsStore.deletePrefs(name);
    }
}
