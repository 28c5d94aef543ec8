/*
 * Immutable ad-break timing tagged with a segmentation type id, exposing its start and end times
 * in milliseconds through AdBreakTiming. Equality, hashing and the text form all use the same
 * three fields, so equal segments hash alike.
 */
package f.h.f.p.h.scte;

import ads.breaks.model.AdBreakTiming;

import kotlin.jvm.internal.Intrinsics;

public final class ScteSegment implements AdBreakTiming {
   
   public final String segmentationTypeId;
   public final long startTimeMs;
   public final long endTimeMs;
   
   public ScteSegment(String segmentationTypeId, long startTimeMs, long endTimeMs) {
      // A null type id is rejected here, so later code may read segmentationTypeId without a null
      // check.
      Intrinsics.checkNotNullParameter(segmentationTypeId, "segmentationTypeId");
      this.segmentationTypeId = segmentationTypeId;
      this.startTimeMs = startTimeMs;
      this.endTimeMs = endTimeMs;
   }
   
   @Override
   public final long getEndTimeMs() {
      return endTimeMs;
   }
   
   public final String getSegmentationTypeId() {
      return segmentationTypeId;
   }
   
   @Override
   public final long getStartTimeMs() {
      return startTimeMs;
   }
   
   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (other instanceof ScteSegment) {
            ScteSegment segment = (ScteSegment) other;
            // All three fields must match; the type id is compared through Intrinsics.areEqual.
            if (Intrinsics.areEqual(segmentationTypeId, segment.segmentationTypeId) && getStartTimeMs() == segment.getStartTimeMs()
                  && getEndTimeMs() == segment.getEndTimeMs()) {
               return true;
            }
         }
         return false;
      }
      return true;
   }
   
   @Override
   public int hashCode() {
      String typeId = segmentationTypeId;
      // Computes (h(typeId)*31 + h(start))*31 + h(end); for example a start and end of 0 give
      // h(typeId)*961, since Long.hashCode(0) is 0.
      return ((typeId != null ? typeId.hashCode() : 0) * 31 + Long.hashCode(getStartTimeMs())) * 31
            + Long.hashCode(getEndTimeMs());
   }
   
   @Override
   public String toString() {
      return "ScteSegment(segmentationTypeId=" + segmentationTypeId + ", startTimeMs=" + getStartTimeMs()
            + ", endTimeMs=" + getEndTimeMs() + ")";
   }
}
