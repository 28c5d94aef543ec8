package com.google.android.exoplayer2.text.ttml;

import app.player.subtitles.FontSpanProvider;

/**
 * Stand-in for the player's font-span TTML decoder wrapper that also sets the cues' position for
 * live streams, which the code names only by its R8 name in ExoPlayer's text.ttml package.
 */
public final class LivePositionTtmlDecoder extends FontSpanTtmlDecoder {
    public LivePositionTtmlDecoder(FontSpanProvider fontSpanProvider, TtmlDecoder decoder) {
        super(fontSpanProvider, decoder);
    }
}
