/*
 * Timed range used as a DAI cue point, built from seconds or milliseconds and merged by
 * CuePackage.buildCuePoints.
 */
package ads.cue;

import com.briridor.virtuososdk.client.ads.IServerDAICuePoint;

/**
 * A cue range in milliseconds: getStartTime() is the start, getEndTime() the exclusive end and getDuration() the length.
 */
public class CuePoint implements IServerDAICuePoint {
    public long start;
    public long length;

    /**
     * Seconds are cast to milliseconds, dropping any fraction: 1.5f gives 1500.
     */
    public CuePoint(float startF, float lengthF)
    {
        start = (long)(startF * 1000);
        length = (long)(lengthF * 1000);
    }

    public CuePoint(long startMs, long lengthMs)
    {
        start = startMs;
        length = lengthMs;
    }

    @Override
    public long getStartTime() {
        return start;
    }

    @Override
    public long getEndTime() {
        return start + length;
    }

    /**
     * Keeps this start and moves the end to the end of the given range: from start 1000,
     * extendTo(4000, 2000) gives length 5000 and end 6000.
     */
    public void extendTo(long start, long length)
    {
        if(start < this.start)
        {
            throw new IllegalArgumentException("Cannot extend cue with a prior starting time");
        }
        this.length = start - this.start + length;
    }

    @Override
    public long getDuration()
    {
        return length;
    }

    /**
     * Ranges are half-open, so a range ending exactly where the other starts does not overlap it.
     */
    public boolean overlaps(IServerDAICuePoint other) {
        return (other.getStartTime() >= start && other.getStartTime() < getEndTime()) ||
                (start >= other.getStartTime() && start < other.getEndTime());
    }
}
