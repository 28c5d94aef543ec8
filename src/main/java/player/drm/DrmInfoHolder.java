package player.drm;

import f.j.a.b.p2.i0;
import f.j.a.b.t0;

import m.f_2;
import m.g_2;
import m.u.d.j_2;
import m.u.d.k_2;

/**
 * Keeps the Widevine security level read at start (initial) and the level currently in use
 * (current). Current can be lowered to L3 and later restored.
 */
public final class DrmInfoHolder implements q.d.b.c {
    /**
     * Read through getValue(). SecurityLevelLookup yields an empty string when the query fails or
     * returns null.
     */
    public final f_2 initialWideVineDeviceSecurityLevel = g_2.a(new SecurityLevelLookup());
    public String currentWideVineDeviceSecurityLevel;

    public DrmInfoHolder() {
    }

    public final String getInitialWideVineDeviceSecurityLevel() {
        return (String) this.initialWideVineDeviceSecurityLevel.getValue();
    }

    public final String getCurrentWideVineDeviceSecurityLevel() {
        // Current starts equal to the initial level on first read.
        if (this.currentWideVineDeviceSecurityLevel == null) {
            this.currentWideVineDeviceSecurityLevel = getInitialWideVineDeviceSecurityLevel();
        }
        String str = this.currentWideVineDeviceSecurityLevel;
        if (str != null) {
            return str;
        }
        j_2.p("_currentWideVineDeviceSecurityLevel");
        throw null;
    }

    public final void setCurrentWideVineDeviceSecurityLevel(String value) {
        j_2.f(value, "value");
        this.currentWideVineDeviceSecurityLevel = value;
    }

    public final boolean isDowngradedFromL1() {
        // True only when the initial level is "L1" and the current level differs from it.
        return j_2.a(getInitialWideVineDeviceSecurityLevel(), "L1") && !j_2.a(getCurrentWideVineDeviceSecurityLevel(), getInitialWideVineDeviceSecurityLevel());
    }

    public final void resetDrmLevelToInitialValues() {
        String str = "DrmInfoHolder.resetDrmLevelToInitialValues() called currentWideVineDeviceSecurityLevel: " + getCurrentWideVineDeviceSecurityLevel() + " initialWideVineDeviceSecurityLevel: " + getInitialWideVineDeviceSecurityLevel();
        setCurrentWideVineDeviceSecurityLevel(getInitialWideVineDeviceSecurityLevel());
    }

    public final void adjustDrmLevel() {
        // Examples: initial L1 with current L1 becomes L3. Initial L1 with current L3 goes back to
        // L1. Any non-L1 initial level becomes L3.
        setCurrentWideVineDeviceSecurityLevel(isDowngradedFromL1() ? getInitialWideVineDeviceSecurityLevel() : "L3");
    }

    @Override
    public q.d.b.a getKoin() {
        return q.d.b.c.a.a(this);
    }

    // Reads the Widevine security level once; falls back to an empty string on failure.
    public static final class SecurityLevelLookup extends k_2<String> implements m.u.c.a<String> {
        public SecurityLevelLookup() {
            super(0);
        }

        @Override
        public final String e() {
            // Used when opening or querying the DRM instance throws.
            Object fallback = "";
            Object result;
            Object level;
            try {
                m.j_2.a companion = m.j_2.p;
                i0 newInstance = i0.y(t0.d);
                j_2.b(newInstance, "FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID)");
                level = (String) DrmSessionHelperKt.queryDrmSession(newInstance, SecurityLevelReader.INSTANCE);
                // A null reading is turned into an empty string as well.
                if (level == null) {
                    level = "";
                }
                m.j_2.b(level);
            } catch (Throwable throwable) {
                m.j_2.a companion2 = m.j_2.p;
                level = m.k_2.a(throwable);
                m.j_2.b(level);
            }
            if (!m.j_2.f(level)) {
                result = level;
            } else {
                result = fallback;
            }
            return (String) result;
        }
    }

}
