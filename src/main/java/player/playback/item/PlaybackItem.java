/*
 * Contract for a playback url and its player configuration, set together and read separately.
 */
package player.playback.item;

import player.config.PlayerConfiguration;

public interface PlaybackItem {
    PlayerConfiguration getConfiguration();

    String getUrl();

    void setPlaybackItem(String playbackItemUrl, PlayerConfiguration playerConfiguration);
}
