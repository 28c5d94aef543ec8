package app.device;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

public final class DeviceTypeKt {
    /**
     * Extension function to determine if the device is an Android TV device.
     *
     * @return True if the leanback or Google TV feature is present, false otherwise.
     */
    public static final boolean isTv(@NotNull Context $this$isTv) {
        return $this$isTv.getPackageManager()
                         .hasSystemFeature("android.software.leanback") ||
                $this$isTv.getPackageManager()
                          .hasSystemFeature("com.google.android.tv");
    }

    /**
     * Extension function to determine whether the device is a mobile.
     *
     * @return True if the device is not a TV, false otherwise.
     */
    public static final boolean isMobile(@NotNull Context $this$isMobile) {
        return !isTv($this$isMobile);
    }

    public static final boolean isFireTV(@NotNull Context $this$isFireTV) {
        return $this$isFireTV.getPackageManager()
                             .hasSystemFeature("amazon.hardware.fire_tv");
    }

    /**
     * The context guard is checked on TV devices.
     */
    public static final boolean isGuardRequired(@NotNull Context $this$isGuardRequired) {
        return isTv($this$isGuardRequired);
    }

    /**
     * A device with the secure lock screen feature counts as guarded.
     */
    public static final boolean isGuardInstalled(@NotNull Context $this$isGuardInstalled) {
        return $this$isGuardInstalled.getPackageManager()
                                     .hasSystemFeature("android.software.secure_lock_screen");
    }
}
