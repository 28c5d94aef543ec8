package app.player.debug;

/**
 * Names a player state as the player's Dart side reads it, with the words the cast player uses;
 * a state it does not know gives empty text.
 */
public final class TrackLabelFormatter {

    public CharSequence formatStateMessage(int playbackState, boolean playWhenReady) {
        switch (playbackState) {
            case 1:
            case 4:
                return "idle";
            case 2:
                return "buffering";
            case 3:
                return playWhenReady ? "playing" : "paused";
            default:
                return "";
        }
    }
}
