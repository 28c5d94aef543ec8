package player.drm;

import com.example.horizon_player.drm.DrmFallbackException;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.drm.DrmSession;

import app.horizon.player.listener.ExoPlaybackExceptionsKt;
import channel.bridge.ErrorReporter;

import f.j.d.m.g_2;

import java.util.List;
import java.util.regex.Pattern;

import m.b0.t;
import m.k_2;
import m.u.d.j_2;

/**
 * Counts DRM session failures while the device plays at L1, and drops the current level to L3 on
 * the second one.
 */
public final class DrmSessionExceptionHandler {
    public final DrmInfoHolder drmInfoHolder;
    public final ErrorReporter drmFallbackReporter;
    public final Pattern newLineRegex;
    public int playbackErrorCount;

    public DrmSessionExceptionHandler(DrmInfoHolder drmInfoHolder, ErrorReporter drmFallbackReporter) {
        j_2.f(drmInfoHolder, "drmInfoHolder");
        j_2.f(drmFallbackReporter, "drmFallbackReporter");
        this.drmInfoHolder = drmInfoHolder;
        this.drmFallbackReporter = drmFallbackReporter;
        this.newLineRegex = Pattern.compile("\n");
    }

    /**
     * Resets only the counter; the DRM level is restored separately through DrmInfoHolder.
     */
    public final void resetPlaybackErrorCount() {
        this.playbackErrorCount = 0;
    }

    /**
     * Returns true only when the cause is a DrmSessionException, both levels are "L1" and fewer
     * than two errors have been counted. First error: count 1, level stays L1, returns true.
     * Second error: count 2, level set to L3, returns true. Any later one returns false because
     * the current level is no longer L1.
     */
    public final boolean handleExoPlaybackException(ExoPlaybackException e) {
        j_2.f(e, "e");
        if (e.getCause() instanceof DrmSession.DrmSessionException) {
            if (j_2.a(this.drmInfoHolder.getInitialWideVineDeviceSecurityLevel(), "L1") && j_2.a(this.drmInfoHolder.getCurrentWideVineDeviceSecurityLevel(), "L1")) {
                int errorCount = this.playbackErrorCount;
                if (errorCount < 2) {
                    this.playbackErrorCount = errorCount + 1;
                    if (this.playbackErrorCount == 2) {
                        // Set before reporting, so the report on the second error already carries
                        // L3.
                        this.drmInfoHolder.setCurrentWideVineDeviceSecurityLevel("L3");
                    }
                    g_2 logger = g_2.d();
                    Throwable cause = e.getCause();
                    // The underlying cause is logged when present, otherwise the playback
                    // exception itself.
                    logger.g(new DrmFallbackException(cause == null ? e : cause));
                    this.drmFallbackReporter.report(ExoPlaybackExceptionsKt.getErrorCode(e), getFirstLine(e), this.drmInfoHolder.getCurrentWideVineDeviceSecurityLevel());
                    String thenMessage = "DrmSessionExceptionHandler.handleExoPlaybackException(then) called playbackErrorCount: " + this.playbackErrorCount + " currentLevel: " + this.drmInfoHolder.getCurrentWideVineDeviceSecurityLevel() + " initLevel: " + this.drmInfoHolder.getInitialWideVineDeviceSecurityLevel() + " with: e = [" + e.getCause() + "]";
                    return true;
                }
            }
        }
        String elseMessage = "DrmSessionExceptionHandler.handleExoPlaybackException(else) called playbackErrorCount: " + this.playbackErrorCount + " currentLevel: " + this.drmInfoHolder.getCurrentWideVineDeviceSecurityLevel() + " initLevel: " + this.drmInfoHolder.getInitialWideVineDeviceSecurityLevel() + " with: e = [" + e.getCause() + "]";
        return false;
    }

    /**
     * Returns the error description up to its first newline, e.g. "Foo\nBar" gives "Foo". If
     * extracting the line throws, the full description is used, and a null description gives "".
     */
    public final String getFirstLine(ExoPlaybackException $this$getFirstLine) {
        Object firstLine;
        try {
            m.j_2.a companion = m.j_2.p;
            String playerErrorDescription = ExoPlaybackExceptionsKt.getPlayerErrorDescription($this$getFirstLine);
            firstLine = null;
            if (playerErrorDescription != null) {
                Pattern newLineRegex = this.newLineRegex;
                j_2.b(newLineRegex, "newLineRegex");
                List<String> lines = t.r(playerErrorDescription, newLineRegex, 0, 2, null);
                if (lines != null) {
                    firstLine = (String) lines.get(0);
                }
            }
            m.j_2.b(firstLine);
        } catch (Throwable throwable) {
            m.j_2.a companion2 = m.j_2.p;
            firstLine = k_2.a(throwable);
            m.j_2.b(firstLine);
        }
        String fullDescription = ExoPlaybackExceptionsKt.getPlayerErrorDescription($this$getFirstLine);
        String str = (String) (!m.j_2.f(firstLine) ? firstLine : fullDescription);
        if (str != null) {
            return str;
        }
        return "";
    }
}
