/*
 * Stores the url and configuration handed to setPlaybackItem and returns them from the getters,
 * with fallbacks until the first set. Both fields are public and null until then.
 */
package player.playback.item;

import kotlin.jvm.internal.Intrinsics;
import player.config.PlayerConfiguration;

public final class PlaybackItemHolder implements PlaybackItem {
    public PlayerConfiguration configuration;
    public String url;

    public PlaybackItemHolder() {
    }

    @Override
    public PlayerConfiguration getConfiguration() {
        PlayerConfiguration current = configuration;
        // Until setPlaybackItem runs, each call builds a new configuration from fixed arguments
        // and does not store it, so repeated calls return distinct objects.
        if (current == null) {
            current = new PlayerConfiguration(0 ,0 ,0 ,0, 0, 0, 0,false, false, false, false, null, null, null, false, null, null, null,
                    false, false, false, false, 0, false,
                    false, false, 67108863, null);
        }

        return current;
    }

    @Override
    public String getUrl() {
        String current = url;
        // An unset url reads as an empty string, never null.
        if (current == null) {
            current = "";
        }

        return current;
    }

    @Override
    public void setPlaybackItem(String playbackItemUrl, PlayerConfiguration playerConfiguration) {
        Intrinsics.checkNotNullParameter(playbackItemUrl, "playbackItemUrl");
        Intrinsics.checkNotNullParameter(playerConfiguration, "playerConfiguration");
        url = playbackItemUrl;
        configuration = playerConfiguration;
    }
}
