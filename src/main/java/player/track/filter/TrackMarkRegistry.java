/*
 * Registers or clears track ids marked as audio description or hard of hearing.
 */
package player.track.filter;

public interface TrackMarkRegistry {
    void clearAudioDescriptionIds();

    void addAudioDescriptionId(String trackId);

    void clearHardOfHearingIds();

    void addHardOfHearingId(String trackId);
}
