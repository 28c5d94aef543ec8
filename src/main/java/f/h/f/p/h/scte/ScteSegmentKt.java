/*
 * Turns a ScteSegment into a three-entry map keyed segmentationTypeId, startTime and endTime; the
 * two time keys drop the Ms suffix but still carry millisecond values.
 */
package f.h.f.p.h.scte;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ScteSegmentKt {
    public static final Map<String, Object> toMap(ScteSegment $this$toMap) {
        Intrinsics.checkNotNullParameter($this$toMap, "$this$toMap");
        return MapsKt.mapOf(TuplesKt.to("segmentationTypeId", $this$toMap.getSegmentationTypeId()), TuplesKt.to("startTime", $this$toMap.getStartTimeMs()), TuplesKt.to("endTime", $this$toMap.getEndTimeMs()));
    }
}
