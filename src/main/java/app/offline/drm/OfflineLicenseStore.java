/*
 * Persists offline licenses by asset id through the SDK's LicenseManager. The manager is created
 * lazily through LicenseManagerLazy and kept for the life of the store. Reads and writes for a
 * single asset set the manager's current asset id first, while listLicenses and removeAll act on
 * every stored key using the Context given at construction.
 */
package app.offline.drm;

import android.content.Context;

import com.briridor.virtuososdk.client.drm.LicenseManager;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class OfflineLicenseStore {
    public final Context context;
    public final Lazy managerLazy;

    public OfflineLicenseStore(Context context) {
        this.context = context;
        this.managerLazy = LazyKt.lazy(LicenseManagerLazy.INSTANCE);
    }

    public final void removeAll() {
        this.getManager().removeAllKeys(this.context);
    }

    public final byte[] loadLicense(String assetId) {
        LicenseManager manager = this.getManager();
        // setAssetId(key) comes before every per-asset read and write. Keep it ahead of the call that
        // follows.
        manager.setAssetId(assetId);
        return manager.fetchKeyByCacheId(this.context, assetId);
    }

    public final List<byte[]> listLicenses() {
        return this.getManager().getKeys(this.context);
    }

    public final LicenseManager getManager() {
        return (LicenseManager) this.managerLazy.getValue();
    }

    public final void saveLicense(String key, byte[] id) {
        LicenseManager manager = this.getManager();
        // Sets the current asset id before saving, matching the order that loadLicense follows.
        manager.setAssetId(key);
        manager.saveKey(this.context, key, id);
    }
}
