package app.offline.callhandlers;

public final class PlaybackStopLogger {
    /**
     * Each call still invokes toString on playback while the message is built.
     */
    public final void logPlaybackStop(Object playback) {
        // The message is built but not written anywhere.
        String message = "onStopPlaybackCalled for " + playback;
    }
}
