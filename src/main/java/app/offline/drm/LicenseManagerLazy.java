/*
 * Initializer behind OfflineLicenseStore's managerLazy. Because that lazy caches its first result,
 * each store keeps a single OfflineLicenseManager.
 */
package app.offline.drm;

import com.ralrevex.horizon.horizon_offline.drm.OfflineLicenseManager;

import kotlin.jvm.internal.Lambda;

public final class LicenseManagerLazy extends Lambda<OfflineLicenseManager> implements kotlin.jvm.functions.Function0<OfflineLicenseManager> {
    public static final LicenseManagerLazy INSTANCE = new LicenseManagerLazy();

    public LicenseManagerLazy() {
        super(0);
    }

    @Override
    public final OfflineLicenseManager invoke() {
        // Builds a new OfflineLicenseManager each time invoke() runs.
        return new OfflineLicenseManager();
    }
}
