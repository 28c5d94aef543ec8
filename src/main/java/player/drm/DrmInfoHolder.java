/*
 * Tracks the device's Widevine security level. The level first read from the platform DRM is
 * computed lazily and cached for the life of the holder, while a separate current level starts
 * from that value and can be changed by callers. isDowngradedFromL1 compares the two, and
 * adjustDrmLevel switches between them, so an L1 device alternates between L3 and L1.
 */
package player.drm;

import kotlin.Result;

import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.C;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DrmInfoHolder implements org.koin.core.component.KoinComponent {
    /**
     * Filled on the first getValue by SecurityLevelLookup; Kotlin's default lazy mode is
     * synchronized, so the platform query runs at most once per holder, even across threads.
     */
    public final Lazy initialWideVineDeviceSecurityLevel = LazyKt.lazy(new SecurityLevelLookup());
    public String currentWideVineDeviceSecurityLevel;

    public DrmInfoHolder() {
    }

    public final String getInitialWideVineDeviceSecurityLevel() {
        return (String) this.initialWideVineDeviceSecurityLevel.getValue();
    }

    public final String getCurrentWideVineDeviceSecurityLevel() {
        // Until a setter or reset runs, the current level is taken from the initial reading on
        // first access.
        if (this.currentWideVineDeviceSecurityLevel == null) {
            this.currentWideVineDeviceSecurityLevel = getInitialWideVineDeviceSecurityLevel();
        }
        String str = this.currentWideVineDeviceSecurityLevel;
        if (str != null) {
            return str;
        }
        Intrinsics.throwUninitializedPropertyAccessException("_currentWideVineDeviceSecurityLevel");
        throw null;
    }

    public final void setCurrentWideVineDeviceSecurityLevel(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.currentWideVineDeviceSecurityLevel = value;
    }

    public final boolean isDowngradedFromL1() {
        // True only when the first reading was L1 and the current level now differs; a device
        // first read as L3 never counts as downgraded.
        return Intrinsics.areEqual(getInitialWideVineDeviceSecurityLevel(), "L1") && !Intrinsics.areEqual(getCurrentWideVineDeviceSecurityLevel(), getInitialWideVineDeviceSecurityLevel());
    }

    public final void resetDrmLevelToInitialValues() {
        setCurrentWideVineDeviceSecurityLevel(getInitialWideVineDeviceSecurityLevel());
    }

    public final void adjustDrmLevel() {
        // Example: with initial L1 and current L1 there is no downgrade, so current becomes L3;
        // the next call sees the downgrade and restores L1. With any initial level other than L1,
        // the current level is set to L3 every time.
        setCurrentWideVineDeviceSecurityLevel(isDowngradedFromL1() ? getInitialWideVineDeviceSecurityLevel() : "L3");
    }

    @Override
    public org.koin.core.Koin getKoin() {
        return org.koin.core.component.KoinComponent.DefaultImpls.getKoin(this);
    }

    // Reads the Widevine security level once; falls back to an empty string on failure.
    public static final class SecurityLevelLookup extends Lambda<String> implements kotlin.jvm.functions.Function0<String> {
        public SecurityLevelLookup() {
            super(0);
        }

        @Override
        public final String invoke() {
            // Mirrors runCatching followed by getOrDefault: any Throwable, including one from
            // creating the MediaDrm, becomes a Result.Failure, which is swapped for the empty
            // fallback.
            Object fallback = "";
            Object result;
            Object level;
            try {
                FrameworkMediaDrm newInstance = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
                Intrinsics.checkNotNullExpressionValue(newInstance, "FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID)");
                // queryDrmSession releases the MediaDrm and returns null when the property read
                // throws an Exception; that null also becomes the empty fallback.
                level = (String) DrmSessionHelperKt.queryDrmSession(newInstance, SecurityLevelReader.INSTANCE);
                if (level == null) {
                    level = "";
                }
            } catch (Throwable throwable) {
                level = kotlin.ResultKt.createFailure(throwable);
            }
            if (!(level instanceof Result.Failure)) {
                result = level;
            } else {
                result = fallback;
            }
            return (String) result;
        }
    }

}
