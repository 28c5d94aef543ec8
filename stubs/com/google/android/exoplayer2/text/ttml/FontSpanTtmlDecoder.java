package com.google.android.exoplayer2.text.ttml;

import com.google.android.exoplayer2.text.SubtitleDecoder;

import app.player.subtitles.FontSpanProvider;

/**
 * Stand-in for the player's TTML decoder wrapper that renders the cues' fonts with the spans of a
 * FontSpanProvider, which the code names only by its R8 name in ExoPlayer's text.ttml package. It
 * keeps the provider and the wrapped decoder, and releases the wrapped decoder.
 */
public class FontSpanTtmlDecoder implements SubtitleDecoder {
    public final FontSpanProvider fontSpanProvider;
    public final TtmlDecoder decoder;

    public FontSpanTtmlDecoder(FontSpanProvider fontSpanProvider, TtmlDecoder decoder) {
        this.fontSpanProvider = fontSpanProvider;
        this.decoder = decoder;
    }

    @Override
    public void release() {
        decoder.release();
    }
}
