package com.google.android.exoplayer2.audio;

/** Stand-in for ExoPlayer 2.14.1's AudioAttributes: the stand-in player does not report it, so only the type is used. */
public final class AudioAttributes {
    private AudioAttributes() {
    }
}
