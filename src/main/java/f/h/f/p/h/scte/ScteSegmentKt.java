package f.h.f.p.h.scte;

import java.util.Map;

import m.m_2;
import m.p.y;
import m.u.d.j_2;

public final class ScteSegmentKt {
    public static final Map<String, Object> toMap(ScteSegment $this$toMap) {
        j_2.f($this$toMap, "$this$toMap");
        // Keys drop the "Ms" suffix, so startTimeMs is published as "startTime" and endTimeMs as
        // "endTime".
        return y.f(m_2.a("segmentationTypeId", $this$toMap.getSegmentationTypeId()), m_2.a("startTime", $this$toMap.getStartTimeMs()), m_2.a("endTime", $this$toMap.getEndTimeMs()));
    }
}
