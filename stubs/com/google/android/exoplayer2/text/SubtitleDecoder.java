package com.google.android.exoplayer2.text;

/** Stand-in for ExoPlayer 2.14.1's SubtitleDecoder: the stand-in renderers decode nothing, so it is only released. */
public interface SubtitleDecoder {
    void release();
}
