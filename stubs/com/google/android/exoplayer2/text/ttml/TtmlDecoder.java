package com.google.android.exoplayer2.text.ttml;

import com.google.android.exoplayer2.text.SubtitleDecoder;

/**
 * Stand-in for ExoPlayer 2.14.1's TtmlDecoder: the stand-in renderers decode nothing, so it holds
 * nothing to release. Not final here, as the player's style-overriding decoder extends it.
 */
public class TtmlDecoder implements SubtitleDecoder {
    @Override
    public void release() {
    }
}
