package com.google.android.exoplayer2.text.ttml;

/**
 * Stand-in for the player's TTML decoder that sets its own subtitle style over the document's, which
 * the code names only by its R8 name in ExoPlayer's text.ttml package; it decodes nothing here.
 */
public final class StyleOverridingTtmlDecoder extends TtmlDecoder {
}
