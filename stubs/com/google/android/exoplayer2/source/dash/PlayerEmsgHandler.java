package com.google.android.exoplayer2.source.dash;

/** Stand-in for ExoPlayer 2.14.1's PlayerEmsgHandler: in-band event messages are not read here, so only the track handler type is used. */
public final class PlayerEmsgHandler {
    private PlayerEmsgHandler() {
    }

    public final class PlayerTrackEmsgHandler {
        private PlayerTrackEmsgHandler() {
        }
    }
}
