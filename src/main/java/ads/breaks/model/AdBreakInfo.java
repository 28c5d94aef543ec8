/*
 * Immutable value describing one ad break: its start and end times, three descriptive strings, a
 * nullable placement category and three optional numeric markers. Equality, hashing and the string
 * form cover all nine fields, so two breaks with the same times but different metadata are
 * distinct. A second constructor and copy$default each take a bit mask that chooses which
 * arguments to replace, so a caller can supply only some of the values.
 */
package ads.breaks.model;

import kotlin.jvm.internal.Intrinsics;

public final class AdBreakInfo implements AdBreakTiming {
    public final Long markerD;
    public final long endTimeMs;
    public final String metadata;
    public final String type;
    public final Integer oppSecondsDelta;
    public final Integer oppTimeOffsetMerged;
    public final String opportunityType;
    public final String placementCategory;
    public final long startTimeMs;

    /**
     * metadata, type and opportunityType must be non-null, and the constructor throws otherwise.
     * placementCategory and the three numeric markers may be null.
     */
    public AdBreakInfo(long startTimeMs, long endTimeMs, String metadata, String type, String opportunityType, String placementCategory, Long markerD, Integer oppTimeOffsetMerged, Integer oppSecondsDelta) {
        Intrinsics.checkNotNullParameter(metadata, "metadata");
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(opportunityType, "opportunityType");
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.metadata = metadata;
        this.type = type;
        this.opportunityType = opportunityType;
        this.placementCategory = placementCategory;
        this.markerD = markerD;
        this.oppTimeOffsetMerged = oppTimeOffsetMerged;
        this.oppSecondsDelta = oppSecondsDelta;
    }

    /**
     * Each set bit replaces one argument with a default: bit 4 sets metadata to an empty string,
     * bit 8 sets type to "none", bit 16 sets opportunityType to "unknown", and bits 32 to 256 set
     * the five nullable fields to null. Bits 1 and 2 do nothing here, because start and end have
     * no default.
     */
    public AdBreakInfo(long startTimeMs, long endTimeMs, String metadata, String type, String opportunityType, String placementCategory, Long markerD, Integer oppTimeOffsetMerged, Integer oppSecondsDelta, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this(startTimeMs, endTimeMs, (mask & 4) != 0 ? "" : metadata, (mask & 8) != 0 ? "none" : type, (mask & 16) != 0 ? "unknown" : opportunityType, (mask & 32) != 0 ? null : placementCategory, (mask & 64) != 0 ? null : markerD, (mask & 128) != 0 ? null : oppTimeOffsetMerged, (mask & 256) != 0 ? null : oppSecondsDelta);
    }

    /**
     * Here a set bit keeps this instance's value instead of the argument. The bits are 1 start, 2
     * end, 4 metadata, 8 type, 16 opportunityType, 32 placementCategory, 64 markerD, 128
     * oppTimeOffsetMerged and 256 oppSecondsDelta. Passing 509, which is all bits except 2, copies
     * every field from this instance except endTimeMs.
     */
    public static AdBreakInfo copy$default(AdBreakInfo adBreakInfo, long startTimeMs, long endTimeMs, String metadata, String type, String opportunityType, String placementCategory, Long markerD, Integer oppTimeOffsetMerged, Integer oppSecondsDelta, int mask, Object obj) {
        if ((mask & 1) != 0) {
            startTimeMs = adBreakInfo.getStartTimeMs();
        }
        if ((mask & 2) != 0) {
            endTimeMs = adBreakInfo.getEndTimeMs();
        }
        return adBreakInfo.copy(startTimeMs, endTimeMs, (mask & 4) != 0 ? adBreakInfo.metadata : metadata, (mask & 8) != 0 ? adBreakInfo.type : type, (mask & 16) != 0 ? adBreakInfo.opportunityType : opportunityType, (mask & 32) != 0 ? adBreakInfo.placementCategory : placementCategory, (mask & 64) != 0 ? adBreakInfo.markerD : markerD, (mask & 128) != 0 ? adBreakInfo.oppTimeOffsetMerged : oppTimeOffsetMerged, (mask & 256) != 0 ? adBreakInfo.oppSecondsDelta : oppSecondsDelta);
    }

    @Override
    public long getEndTimeMs() {
        return this.endTimeMs;
    }

    @Override
    public long getStartTimeMs() {
        return this.startTimeMs;
    }

    /**
     * Builds the new instance through the checking constructor, so the same three non-null rules
     * apply.
     */
    public final AdBreakInfo copy(long startTimeMs, long endTimeMs, String metadata, String type, String opportunityType, String placementCategory, Long markerD, Integer oppTimeOffsetMerged, Integer oppSecondsDelta) {
        Intrinsics.checkNotNullParameter(metadata, "metadata");
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(opportunityType, "opportunityType");
        return new AdBreakInfo(startTimeMs, endTimeMs, metadata, type, opportunityType, placementCategory, markerD, oppTimeOffsetMerged, oppSecondsDelta);
    }

    public final Long getMarkerD() {
        return this.markerD;
    }

    @Override
    public boolean equals(Object obj) {
        // The same reference returns true at once. Otherwise the other object must be an
        // AdBreakInfo whose nine fields all match, with null equal to null for the nullable ones.
        if (this != obj) {
            if (obj instanceof AdBreakInfo) {
                AdBreakInfo adBreakInfo = (AdBreakInfo) obj;
                if (getStartTimeMs() == adBreakInfo.getStartTimeMs() && getEndTimeMs() == adBreakInfo.getEndTimeMs() && Intrinsics.areEqual(this.metadata, adBreakInfo.metadata) && Intrinsics.areEqual(this.type, adBreakInfo.type) && Intrinsics.areEqual(this.opportunityType, adBreakInfo.opportunityType) && Intrinsics.areEqual(this.placementCategory, adBreakInfo.placementCategory) && Intrinsics.areEqual(this.markerD, adBreakInfo.markerD) && Intrinsics.areEqual(this.oppTimeOffsetMerged, adBreakInfo.oppTimeOffsetMerged) && Intrinsics.areEqual(this.oppSecondsDelta, adBreakInfo.oppSecondsDelta)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final String getMetadata() {
        return this.metadata;
    }

    public final Integer getOppSecondsDelta() {
        return this.oppSecondsDelta;
    }

    public final Integer getOppTimeOffsetMerged() {
        return this.oppTimeOffsetMerged;
    }

    @Override
    public int hashCode() {
        // Combines the fields in the order equals compares them, as h = h * 31 + fieldHash, with a
        // null field counting as 0. Objects that are equal therefore hash the same.
        int hashCode = Long.hashCode(getStartTimeMs());
        int hashCode2 = Long.hashCode(getEndTimeMs());
        String text = this.metadata;
        int i = 0;
        int hashCode3 = ((((hashCode * 31) + hashCode2) * 31) + (text != null ? text.hashCode() : 0)) * 31;
        String value = this.type;
        hashCode = (hashCode3 + (value != null ? value.hashCode() : 0)) * 31;
        value = this.opportunityType;
        hashCode3 = (hashCode + (value != null ? value.hashCode() : 0)) * 31;
        value = this.placementCategory;
        hashCode = (hashCode3 + (value != null ? value.hashCode() : 0)) * 31;
        Long marker = this.markerD;
        hashCode3 = (hashCode + (marker != null ? marker.hashCode() : 0)) * 31;
        Integer number = this.oppTimeOffsetMerged;
        hashCode = (hashCode3 + (number != null ? number.hashCode() : 0)) * 31;
        number = this.oppSecondsDelta;
        if (number != null) {
            i = number.hashCode();
        }
        return hashCode + i;
    }

    public final String getOpportunityType() {
        return this.opportunityType;
    }

    public final String getPlacementCategory() {
        return this.placementCategory;
    }

    public final String getType() {
        return this.type;
    }

    @Override
    public String toString() {
        // Lists every field in the order equals uses, printing null for absent optional values.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("AdBreakInfo(startTimeMs=");
        stringBuilder.append(getStartTimeMs());
        stringBuilder.append(", endTimeMs=");
        stringBuilder.append(getEndTimeMs());
        stringBuilder.append(", metadata=");
        stringBuilder.append(this.metadata);
        stringBuilder.append(", type=");
        stringBuilder.append(this.type);
        stringBuilder.append(", opportunityType=");
        stringBuilder.append(this.opportunityType);
        stringBuilder.append(", placementCategory=");
        stringBuilder.append(this.placementCategory);
        stringBuilder.append(", markerD=");
        stringBuilder.append(this.markerD);
        stringBuilder.append(", oppTimeOffsetMerged=");
        stringBuilder.append(this.oppTimeOffsetMerged);
        stringBuilder.append(", oppSecondsDelta=");
        stringBuilder.append(this.oppSecondsDelta);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}
