package ads.breaks.model;

import java.util.Map;

import m.m_2;
import m.p.y;
import m.u.d.j_2;

public final class AdBreakInfoKt {
    /**
     * Several keys differ from the field names. metadata becomes adMetadata, type becomes adType,
     * and the two opp fields gain an "ad" prefix. Consumers read these keys, so renaming a field
     * must not change them.
     */
    public static final Map<String, Object> toMap(AdBreakInfo adBreakInfo) {
        j_2.f(adBreakInfo, "$this$toMap");
        return y.f(m_2.a("startTime", Long.valueOf(adBreakInfo.getStartTimeMs())), m_2.a("endTime", Long.valueOf(adBreakInfo.getEndTimeMs())), m_2.a("adMetadata", adBreakInfo.getMetadata()), m_2.a("adType", adBreakInfo.getType()), m_2.a("opportunityType", adBreakInfo.getOpportunityType()), m_2.a("placementCategory", adBreakInfo.getPlacementCategory()), m_2.a("markerD", adBreakInfo.getMarkerD()), m_2.a("adOppTimeOffsetMerged", adBreakInfo.getOppTimeOffsetMerged()), m_2.a("adOppSecondsDelta", adBreakInfo.getOppSecondsDelta()));
    }
}
