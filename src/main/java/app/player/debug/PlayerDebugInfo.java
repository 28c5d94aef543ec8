package app.player.debug;

import com.google.android.exoplayer2.Player;

/**
 * The player's state as one line of text for the player-info stream.
 */
public final class PlayerDebugInfo {
    public final Player player;

    public PlayerDebugInfo(Player player) {
        this.player = player;
    }

    public String buildDebugText() {
        return "playWhenReady:" + player.getPlayWhenReady() + " playbackState:" + player.getPlaybackState()
                + " position:" + player.getCurrentPosition() + " duration:" + player.getDuration();
    }
}
