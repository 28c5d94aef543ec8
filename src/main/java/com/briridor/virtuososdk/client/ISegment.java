package com.briridor.virtuososdk.client;

import android.os.Bundle;

/**
 * One downloadable piece of a segmented asset. Timing values are doubles, while bitrate and
 * sequence are ints. The byte range is returned as a raw string, not as parsed offsets.
 * isInitSegment marks the initialisation piece rather than a media piece.
 */
public interface ISegment {

    /**
     * Get the index of the segment
     *
     * @return index of the segment
     */
    public int getIndex();

    /**
     * Get the Uri of the segment
     *
     * @return Uri of the segment
     */
    public String getUri();

    /**
     * Get the Byte-range string of the segment
     *
     * @return Byte-range string of the segment
     */
    public String getByteRange();

    /**
     * Get the bitrate of the segment.
     *
     * @return the bitrate of the segment
     */
    public int getBitrate();

    /**
     * Get the duration of the segment
     *
     * @return duration of the segment
     */
    public double getDuration();

    /**
     * Get the start time of the segment
     *
     * @return The start time of the segment
     */
    public double getStartTime();

    /**
     * Get the presentation time of the segment.
     *
     * @return the presentation time of the segment
     */
    public double getPresentationTime();

    /**
     * Get the sequence number of the segment.
     *
     * @return The sequence number of the segment
     */
    public int getSequence();

    /**
     * The codecs associated with the segment.
     *
     * @return The codecs
     */
    public String getCodecs();

    /**
     * @return true if the segment is encrypted
     */
    public boolean isEncrypted();

    /**
     * Returns whether this segment is an init segment or not
     *
     * @return true if segment represents an init segment
     */
    public boolean isInitSegment();

    /**
     * Get a copy of the extras bundle.
     *
     * @return A {@link Bundle} from the SDK.
     */
    public Bundle getExtras();
}
