/*
 * Small helpers for playback code: converting between milliseconds and seconds, detecting renderer
 * timeout errors, and setting or clearing the activity window's keep-screen-on flag.
 */
package player.utils;

import android.app.Activity;
import android.view.WindowManager;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoTimeoutException;

import kotlin.jvm.internal.Intrinsics;

public final class PlaybackUtilsKt {
    public static final double toSeconds(long $this$toSeconds) {
        // Divides in float, not double, before widening, so 1500 gives 1.5, but large millisecond
        // values lose precision beyond float's 24-bit significand.
        return ((float) $this$toSeconds) / 1000.0f;
    }

    public static final long toMillis(long $this$toMillis) {
        // Multiplies without an overflow check, so very large inputs wrap around.
        return $this$toMillis * 1000;
    }

    public static final boolean isTimeoutException(ExoPlaybackException $this$isTimeoutException) {
        Intrinsics.checkNotNullParameter($this$isTimeoutException, "$this$isTimeoutException");
        // Both conditions must hold: a renderer error whose cause is an ExoTimeoutException.
        return $this$isTimeoutException.type == ExoPlaybackException.TYPE_RENDERER && ($this$isTimeoutException.getCause() instanceof ExoTimeoutException);
    }

    public static final void keepScreenOn(Activity $this$keepScreenOn) {
        Intrinsics.checkNotNullParameter($this$keepScreenOn, "$this$keepScreenOn");
        // keepScreenOff clears the same flag.
        $this$keepScreenOn.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static final void keepScreenOff(Activity $this$keepScreenOff) {
        Intrinsics.checkNotNullParameter($this$keepScreenOff, "$this$keepScreenOff");
        $this$keepScreenOff.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
