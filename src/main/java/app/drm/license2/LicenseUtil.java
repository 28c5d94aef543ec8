/*
 * Kotlin-style extension helpers for ExoPlayer DRM data: they find the Widevine entry in
 * DrmInitData and judge an offline license by the time it has left. getLicenseDurationRemaining
 * reports the smaller of the license and playback durations in seconds. A null helper, a null
 * license or any thrown error gives zero. isLicenseValid treats only a positive remaining time as
 * valid.
 */
package app.drm.license2;

import android.util.Pair;

import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.C;

import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

public final class LicenseUtil {

    /**
     * Scans entries in index order and returns the first whose scheme matches the Widevine UUID,
     * or null when none matches or the count is zero.
     */
    public static final DrmInitData.SchemeData findWideVineScheme(DrmInitData $this$findWideVineScheme) {
        Intrinsics.checkNotNullParameter($this$findWideVineScheme, "$this$findWideVineScheme");
        int count = $this$findWideVineScheme.schemeDataCount;
        int index = 0;

        DrmInitData.SchemeData scheme;
        // Each pass either advances index and continues, or returns the match or null, so the loop
        // ends after at most count passes.
        while (true) {
            if (index < count) {
                scheme = $this$findWideVineScheme.get(index);
                Intrinsics.checkNotNullExpressionValue(scheme, "this[i]");
                if (!scheme.matches(C.WIDEVINE_UUID)) {
                    ++index;
                    continue;
                }
            } else {
                scheme = null;
            }

            return scheme;
        }
    }

    /**
     * Unlike isLicenseValid, the helper may be null here, and then the result is zero.
     */
    public static final long getLicenseDurationRemaining(final OfflineLicenseHelper $this$getLicenseDurationRemaining, final byte[] license) {
        if (license != null) {
            Object result;
            try {
                kotlin.Result.Companion companion = kotlin.Result.Companion;
                Pair pair;
                long min;
                if ($this$getLicenseDurationRemaining != null
                        && (pair = $this$getLicenseDurationRemaining.getLicenseDurationRemainingSec(license)) != null) {
                    Object first = pair.first;
                    Intrinsics.checkNotNullExpressionValue(first, "it.first");
                    long licenseDuration = ((Number) first).longValue();
                    Object second = pair.second;
                    Intrinsics.checkNotNullExpressionValue(second, "it.second");
                    // Remaining validity is bounded by both limits; for example 3600 seconds of
                    // license and 600 seconds of playback give 600.
                    min = Math.min(licenseDuration, ((Number) second).longValue());
                    String message = "getLicenseDurationRemaining for license: " + (Long) pair.first
                            + " playback: " + (Long) pair.second + " result: " + min;
                } else {
                    min = 0L;
                }

                result = min;
            } catch (Throwable e) {
                kotlin.Result.Companion companion = kotlin.Result.Companion;
                result = ResultKt.createFailure(e);
            }

            // A failure value is dropped here, so a caller sees the same zero for an error as for
            // an expired license.
            Long remaining = (Long) ((result instanceof kotlin.Result.Failure) ? null : result);
            if (remaining != null) {
                return remaining;
            } else {
                return 0L;
            }
        } else {
            return 0L;
        }
    }

    public static final boolean isLicenseValid(final OfflineLicenseHelper $this$isLicenseValid, final byte[] license) {
        Intrinsics.checkNotNullParameter($this$isLicenseValid, "$this$isLicenseValid");
        if (license == null) {
            return false;
        } else {
            boolean valid = false;
            try {
                long validity = getLicenseDurationRemaining($this$isLicenseValid, license);
                boolean positive;
                // Zero means expired or unknown; only a strictly positive remaining time counts as
                // valid.
                if (validity > 0L) {
                    positive = true;
                } else {
                    positive = false;
                }

                String message = "isLicenseValid: " + validity + " " + positive;
                valid = positive;
            } catch (Exception e) {
            }

            return valid;
        }
    }
}
