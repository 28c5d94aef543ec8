package ads.breaks;

import f.j.a.b.v2.v0.k.i_2;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class PeriodEndKt {
    /**
     * Returns where period periodIndex ends: the start of the next period when one exists,
     * otherwise an estimate from the period's own content.
     */
    public static final long getPeriodEnd(f.j.a.b.v2.v0.k.b manifest, int periodIndex) {
        Intrinsics.checkNotNullParameter(manifest, "$this$getPeriodEnd");
        int nextIndex = periodIndex + 1;
        if (nextIndex < manifest.e()) {
            return manifest.d(nextIndex).b;
        }
        f.j.a.b.v2.v0.k.f_2 period = manifest.d(periodIndex);
        Intrinsics.checkNotNullExpressionValue(period, "getPeriod(periodNumber)");
        // The last period has no successor: estimate its end from the first representation.
        List<f.j.a.b.v2.v0.k.a> adaptationSets = period.c;
        if (adaptationSets != null && !adaptationSets.isEmpty()) {
            f.j.a.b.v2.v0.k.a adaptationSet = adaptationSets.get(0);
            if (adaptationSet != null) {
                List<i_2> representations = adaptationSet.c;
                if (representations != null && !representations.isEmpty()) {
                    i_2 it = representations.get(0);
                    if (it != null) {
                        // Only the first representation of the first adaptation set is read. Any
                        // other representation kind falls through to the 1000 fallback.
                        if (it instanceof i_2.c) {
                            return period.b + ((i_2.c) it).f;
                        }
                        if (it instanceof i_2.b) {
                            long periodStart = period.b;
                            i_2.b multiSegment = (i_2.b) it;
                            long segmentCount = multiSegment.i(-9223372036854775807L);
                            Intrinsics.checkNotNullExpressionValue(it, "it");
                            // The multiplication happens before the division, so integer rounding
                            // applies once. For example, 3 segments of 2500 give 3 * 2500 / 1000 =
                            // 7.
                            return periodStart + segmentCount * multiSegment.b(multiSegment.h(), -9223372036854775807L) / 1000L;
                        }
                    }
                }
            }
        }
        // With no usable representation, the end is taken as the start plus 1000, so the end
        // always lies after the start.
        return period.b + 1000L;
    }
}
