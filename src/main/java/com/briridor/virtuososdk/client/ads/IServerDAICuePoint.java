package com.briridor.virtuososdk.client.ads;

/**
 * Marks content inserted into the stream, such as an advertisement. All three times are in
 * milliseconds.
 */
public interface IServerDAICuePoint {

    /**
     * Gets the time in milliseconds that the cue
     * point represents the start of an addition to the media e.g., advertisement
     *
     * @return The start time in ms
     */
    public long getStartTime();

    /**
     * Gets the time in milliseconds that the cue
     * point represents the end of an addition to the media e.g., advertisement
     *
     * @return The end time in ms
     */
    public long getEndTime();

    /**
     * Gets the time in milliseconds of the duration of the cue point
     *
     * @return The duration in ms
     */
    public long getDuration();

}
