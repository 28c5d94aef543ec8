/*
 * Read-only view of playback: an integer progress and whether it is playing.
 */
package app.cast.player;

public interface PlaybackState {
    public int getProgress();

    public boolean isPlaying();
}
