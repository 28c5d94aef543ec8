package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer 2.14.1's Renderer: the stand-in player only asks a renderer for its track type. */
public interface Renderer {
    int getTrackType();
}
