/*
 * Flattens an AdBreakInfo into a string-keyed map. Some keys are renamed, for example startTimeMs
 * becomes startTime and type becomes adType.
 */
package ads.breaks.model;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class AdBreakInfoKt {
    public static final Map<String, Object> toMap(AdBreakInfo adBreakInfo) {
        Intrinsics.checkNotNullParameter(adBreakInfo, "$this$toMap");
        // Nullable fields stay as null-valued entries rather than being left out, so the map
        // always holds nine keys.
        return MapsKt.mapOf(TuplesKt.to("startTime", Long.valueOf(adBreakInfo.getStartTimeMs())), TuplesKt.to("endTime", Long.valueOf(adBreakInfo.getEndTimeMs())), TuplesKt.to("adMetadata", adBreakInfo.getMetadata()), TuplesKt.to("adType", adBreakInfo.getType()), TuplesKt.to("opportunityType", adBreakInfo.getOpportunityType()), TuplesKt.to("placementCategory", adBreakInfo.getPlacementCategory()), TuplesKt.to("markerD", adBreakInfo.getMarkerD()), TuplesKt.to("adOppTimeOffsetMerged", adBreakInfo.getOppTimeOffsetMerged()), TuplesKt.to("adOppSecondsDelta", adBreakInfo.getOppSecondsDelta()));
    }
}
