/*
 * Computes the end time in milliseconds of one DASH period. When there is a next period, the end
 * is that period's start. Otherwise it is the period start plus a duration taken from the period's
 * first representation, or plus one second as a last resort. Durations from the manifest are in
 * microseconds and are divided by 1000 before they are added.
 */
package ads.breaks;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.dash.manifest.Representation;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class PeriodEndKt {
    public static final long getPeriodEnd(com.google.android.exoplayer2.source.dash.manifest.DashManifest manifest, int periodIndex) {
        Intrinsics.checkNotNullParameter(manifest, "$this$getPeriodEnd");
        int nextIndex = periodIndex + 1;
        if (nextIndex < manifest.getPeriodCount()) {
            // Periods starting at 0 and 30000 give period 0 an end of 30000.
            return manifest.getPeriod(nextIndex).startMs;
        }
        com.google.android.exoplayer2.source.dash.manifest.Period period = manifest.getPeriod(periodIndex);
        Intrinsics.checkNotNullExpressionValue(period, "getPeriod(periodNumber)");
        // The last period has no successor: estimate its end from the first representation.
        List<com.google.android.exoplayer2.source.dash.manifest.AdaptationSet> adaptationSets = period.adaptationSets;
        if (adaptationSets != null && !adaptationSets.isEmpty()) {
            com.google.android.exoplayer2.source.dash.manifest.AdaptationSet adaptationSet = adaptationSets.get(0);
            if (adaptationSet != null) {
                List<Representation> representations = adaptationSet.representations;
                if (representations != null && !representations.isEmpty()) {
                    Representation it = representations.get(0);
                    if (it != null) {
                        if (it instanceof Representation.SingleSegmentRepresentation) {
                            long singleDurationUs = manifest.getPeriodDurationUs(periodIndex);
                            if (singleDurationUs != C.TIME_UNSET) {
                                // A start of 60000 with a duration of 15000000 microseconds ends
                                // at 75000. An unset duration falls through to the fallback.
                                return period.startMs + singleDurationUs / 1000L;
                            }
                        }
                        if (it instanceof Representation.MultiSegmentRepresentation) {
                            long periodStart = period.startMs;
                            Representation.MultiSegmentRepresentation multiSegment = (Representation.MultiSegmentRepresentation) it;
                            long periodDurationUs = manifest.getPeriodDurationUs(periodIndex);
                            long segmentCount = multiSegment.getSegmentCount(periodDurationUs);
                            Intrinsics.checkNotNullExpressionValue(it, "it");
                            // Every segment is taken to last as long as the first. For example, 5
                            // segments of 2000000 microseconds add 10000000 / 1000 = 10000 ms.
                            return periodStart + segmentCount * multiSegment.getDurationUs(multiSegment.getFirstSegmentNum(), periodDurationUs) / 1000L;
                        }
                    }
                }
            }
        }
        // Reached when no first representation exists, when it is of neither kind, or when its
        // single-segment duration is unset.
        return period.startMs + 1000L;
    }
}
