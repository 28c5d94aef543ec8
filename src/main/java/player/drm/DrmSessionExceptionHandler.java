/*
 * Decides whether a playback error should trigger a fallback from Widevine L1 to L3. It handles
 * only errors caused by a DRM session exception while both the initial and current levels in the
 * shared DrmInfoHolder are L1. The first two such errors are counted, and the second one switches
 * the current level to L3. Each counted error is logged to Crashlytics and reported with its error
 * code, the first line of its description and the level then in effect. resetPlaybackErrorCount
 * starts the count again but leaves the level as it is.
 */
package player.drm;

import com.example.horizon_player.drm.DrmFallbackException;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.drm.DrmSession;

import app.horizon.player.listener.ExoPlaybackExceptionsKt;
import channel.bridge.ErrorReporter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;
import kotlin.Result;
import java.util.regex.Pattern;

import kotlin.text.StringsKt;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

public final class DrmSessionExceptionHandler {
    public final DrmInfoHolder drmInfoHolder;
    public final ErrorReporter drmFallbackReporter;
    public final Pattern newLineRegex;
    /**
     * Counts handled DRM errors since the last reset; it never goes above 2.
     */
    public int playbackErrorCount;

    public DrmSessionExceptionHandler(DrmInfoHolder drmInfoHolder, ErrorReporter drmFallbackReporter) {
        Intrinsics.checkNotNullParameter(drmInfoHolder, "drmInfoHolder");
        Intrinsics.checkNotNullParameter(drmFallbackReporter, "drmFallbackReporter");
        this.drmInfoHolder = drmInfoHolder;
        this.drmFallbackReporter = drmFallbackReporter;
        this.newLineRegex = Pattern.compile("\n");
    }

    public final void resetPlaybackErrorCount() {
        this.playbackErrorCount = 0;
    }

    public final boolean handleExoPlaybackException(ExoPlaybackException e) {
        Intrinsics.checkNotNullParameter(e, "e");
        if (e.getCause() instanceof DrmSession.DrmSessionException) {
            // Once the current level is L3 this test fails, so errors after the switch are left to
            // the caller.
            if (Intrinsics.areEqual(this.drmInfoHolder.getInitialWideVineDeviceSecurityLevel(), "L1") && Intrinsics.areEqual(this.drmInfoHolder.getCurrentWideVineDeviceSecurityLevel(), "L1")) {
                int errorCount = this.playbackErrorCount;
                // Example: the first DRM error moves the count from 0 to 1, keeps L1 and reports
                // L1. The second moves the count to 2 and sets L3 before reporting, so its report
                // carries L3. A third error returns false.
                if (errorCount < 2) {
                    this.playbackErrorCount = errorCount + 1;
                    if (this.playbackErrorCount == 2) {
                        this.drmInfoHolder.setCurrentWideVineDeviceSecurityLevel("L3");
                    }
                    FirebaseCrashlytics logger = FirebaseCrashlytics.getInstance();
                    Throwable cause = e.getCause();
                    // Wraps the cause when there is one, otherwise the playback exception itself.
                    logger.recordException(new DrmFallbackException(cause == null ? e : cause));
                    this.drmFallbackReporter.report(ExoPlaybackExceptionsKt.getErrorCode(e), getFirstLine(e), this.drmInfoHolder.getCurrentWideVineDeviceSecurityLevel());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the text before the first newline of the player error description. If splitting
     * throws, the full description is used instead, and a null description gives an empty string.
     */
    public final String getFirstLine(ExoPlaybackException $this$getFirstLine) {
        Object firstLine;
        try {
            String playerErrorDescription = ExoPlaybackExceptionsKt.getPlayerErrorDescription($this$getFirstLine);
            firstLine = null;
            if (playerErrorDescription != null) {
                Pattern newLineRegex = this.newLineRegex;
                Intrinsics.checkNotNullExpressionValue(newLineRegex, "newLineRegex");
                List<String> lines = StringsKt.split(playerErrorDescription, newLineRegex, 0);
                if (lines != null) {
                    firstLine = lines.get(0);
                }
            }
        } catch (Throwable throwable) {
            firstLine = ResultKt.createFailure(throwable);
        }
        String fullDescription = ExoPlaybackExceptionsKt.getPlayerErrorDescription($this$getFirstLine);
        String str = (String) (!(firstLine instanceof Result.Failure) ? firstLine : fullDescription);
        if (str != null) {
            return str;
        }
        return "";
    }
}
