package player.track.filter;

/**
 * For looking up a track or type if it is a AudioDescription or HardOfHearing track
 */
public interface TrackFilter {
    /**
     * Both lookups get the track id and its language together.
     */
    boolean isAudioDescription(String trackId, String language);
    boolean isHardOfHearing(String trackId, String language);
}
