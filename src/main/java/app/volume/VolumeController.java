/*
 * Converts between a volume fraction from 0.0 to 1.0 and whole steps of an Android audio stream,
 * and holds headset state. adjustVolume reads the fraction held by volumeLevel, turns it into a
 * step with toSystemVolume, and moves one step. It then stores the new fraction in volume, without
 * writing to the AudioManager or to volumeLevel.
 */
package app.volume;

import android.media.AudioManager;

import java.math.RoundingMode;
import java.text.DecimalFormat;

import kotlin.NoWhenBranchMatchedException;

import kotlin.text.StringsKt;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

public final class VolumeController {
    public final AudioManager audioManager;
    public final HeadsetStateHandler headsetState;
    /**
     * Result of the last adjustVolume or setVolume call; starts at 0.0 and is kept apart from
     * volumeLevel.
     */
    public double volume;
    public final VolumeLevelHolder volumeLevel;

    public VolumeController(AudioManager systemAudioManager, DeviceChangeListener deviceChangeListener) {
        Intrinsics.checkNotNullParameter(systemAudioManager, "systemAudioManager");
        Intrinsics.checkNotNullParameter(deviceChangeListener, "deviceChangeListener");
        this.audioManager = systemAudioManager;
        this.headsetState = new HeadsetStateHandler(deviceChangeListener);
        this.volumeLevel = new VolumeLevelHolder();
    }

    /**
     * Scales level by stream type 3's maximum index, rounds to two decimals, then truncates to
     * int. Example with maximum 15: 0.4666666 gives 6.999999, formatted as 7, returned as 7. By
     * contrast, 0.45 gives 6.75, which truncates to 6.
     */
    public final int toSystemVolume(double level) {
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        // HALF_UP absorbs floating-point error just below a step: 6.9999999 becomes 7, not 6.
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        double systemVolume = level * this.audioManager.getStreamMaxVolume(3);
        String format = decimalFormat.format(systemVolume);
        Intrinsics.checkNotNullExpressionValue(format, "volumeFormat.format(\n   \u2026dToSystemVolume\n        )");
        // The formatted value may use a comma as decimal separator.
        Double parsed = StringsKt.toDoubleOrNull(StringsKt.replace(format, ",", ".", false));
        // If the formatted text still fails to parse, the unrounded product is truncated instead.
        return (int) (parsed != null ? parsed.doubleValue() : systemVolume);
    }

    public final void adjustVolume(VolumeDirection volumeDirection) {
        Intrinsics.checkNotNullParameter(volumeDirection, "raise");
        // The step comes from volumeLevel, not from the volume field, so repeated calls without
        // updating volumeLevel start from the same step.
        int systemVolume = toSystemVolume(this.volumeLevel.getLevel());
        // Example with maximum 15: level 0.4 gives step 6, RAISE makes 7, and volume becomes 7/15,
        // about 0.467.
        switch (volumeDirection) {
            case RAISE:
                systemVolume++;
                break;
            case LOWER:
                systemVolume--;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        // Clamped to 0..max, so the result stays within 0.0..1.0. The 1.0 factor avoids integer
        // division.
        systemVolume = Math.max(0, Math.min(systemVolume, this.audioManager.getStreamMaxVolume(3)));
        this.volume = systemVolume * 1.0 / this.audioManager.getStreamMaxVolume(3);
    }

    public final double getVolume() {
        return this.volume;
    }

    public final HeadsetStateHandler getHeadsetState() {
        return this.headsetState;
    }

    public final VolumeLevelHolder getVolumeLevel() {
        return this.volumeLevel;
    }

    public final boolean isHeadsetPlugged() {
        return this.headsetState.isPlugged();
    }

    public final void setVolume(double volume) {
        this.volume = volume;
    }
}
