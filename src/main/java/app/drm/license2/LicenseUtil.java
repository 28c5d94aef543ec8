package app.drm.license2;

import android.util.Pair;

import f.j.a.b.p2.o0;
import f.j.a.b.p2.v;
import f.j.a.b.t0;

import m.k_2;
import m.u.d.j_2;

public final class LicenseUtil {

    public static final v.b findWideVineScheme(v $this$findWideVineScheme) {
        j_2.f($this$findWideVineScheme, "$this$findWideVineScheme");
        int count = $this$findWideVineScheme.r;
        int index = 0;

        v.b scheme;
        while (true) {
            if (index < count) {
                scheme = $this$findWideVineScheme.h(index);
                j_2.b(scheme, "this[i]");
                if (!scheme.f(t0.d)) {
                    ++index;
                    continue;
                }
            } else {
                scheme = null;
            }

            return scheme;
        }
    }

    public static final long getLicenseDurationRemaining(final o0 $this$getLicenseDurationRemaining, final byte[] license) {
        if (license != null) {
            Object result;
            try {
                m.j_2.a companion = m.j_2.p;
                Pair pair;
                long min;
                if ($this$getLicenseDurationRemaining != null
                        && (pair = $this$getLicenseDurationRemaining.d(license)) != null) {
                    Object first = pair.first;
                    j_2.b(first, "it.first");
                    long licenseDuration = ((Number) first).longValue();
                    Object second = pair.second;
                    j_2.b(second, "it.second");
                    min = Math.min(licenseDuration, ((Number) second).longValue());
                    String message = "getLicenseDurationRemaining for license: " + (Long) pair.first
                            + " playback: " + (Long) pair.second + " result: " + min;
                } else {
                    min = 0L;
                }

                result = min;
                m.j_2.b(result);
            } catch (Throwable e) {
                m.j_2.a companion = m.j_2.p;
                result = k_2.a(e);
                m.j_2.b(result);
            }

            Long remaining = (Long) (m.j_2.f(result) ? null : result);
            if (remaining != null) {
                return remaining;
            } else {
                return 0L;
            }
        } else {
            return 0L;
        }
    }

    public static final boolean isLicenseValid(final o0 $this$isLicenseValid, final byte[] license) {
        j_2.f($this$isLicenseValid, "$this$isLicenseValid");
        if (license == null) {
            return false;
        } else {
            boolean valid = false;
            try {
                long validity = getLicenseDurationRemaining($this$isLicenseValid, license);
                boolean positive;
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
