/*
 * Plain holder for the properties of one ad break, with public fields and setters that only
 * assign. DaiSegment copies every field into columns of its own database row and fills them back
 * from a cursor, so a field added here is not stored unless both of those methods are changed as
 * well.
 */
package app.ads.impression;

public class AdBreakInfo {

    public String timeOffset;

    public String breakType;

    public String breakId;

    public String repeatAfter;

    public String sourceId;

    /**
     * Kept as a boolean here, but DaiSegment reads it back from the database as an integer equal
     * to 1, and likewise for followRedirects.
     */
    public boolean allowMulti;

    public boolean followRedirects;

    public String vmapTracking;

    public AdBreakInfo() {
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getBreakId() {
        return breakId;
    }

    public void setSourceId(String id) {
        this.sourceId = id;
    }

    public void setAllowMulti(boolean m) {
        this.allowMulti = m;
    }

    public void setBreakId(String id) {
        breakId = id;
    }

    public void setBreakType(String type) {
        breakType = type;
    }

    public void setFollowRedirects(boolean flawed) {
        this.followRedirects = flawed;
    }

    public void setRepeatAfter(String secs) {
        this.repeatAfter = secs;
    }

    public String getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(String offset) {
        this.timeOffset = offset;
    }


    public void setVmapTracking(String status) {
        this.vmapTracking = status;
    }
}
