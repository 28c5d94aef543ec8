package com.google.android.exoplayer2.video;

/** Stand-in for ExoPlayer 2.14.1's VideoSize: the stand-in player does not report it, so only the type is used. */
public final class VideoSize {
    private VideoSize() {
    }
}
