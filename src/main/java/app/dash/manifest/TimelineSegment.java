/*
 * Start time of one segment expanded from a SegmentTimeline, as read from the manifest's t and d
 * values.
 */
package app.dash.manifest;

public class TimelineSegment {
    public long startTime;

    public TimelineSegment(long startTime, long duration) {
        this.startTime = startTime;
    }
}
