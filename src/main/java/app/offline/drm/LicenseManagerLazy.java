package app.offline.drm;

import com.ralrevex.horizon.horizon_offline.drm.OfflineLicenseManager;

import m.u.d.k_2;

public final class LicenseManagerLazy extends k_2<OfflineLicenseManager> implements m.u.c.a<OfflineLicenseManager> {
    public static final LicenseManagerLazy INSTANCE = new LicenseManagerLazy();

    public LicenseManagerLazy() {
        super(0);
    }

    @Override
    public final OfflineLicenseManager e() {
        // Builds a new OfflineLicenseManager each time e() runs.
        return new OfflineLicenseManager();
    }
}
