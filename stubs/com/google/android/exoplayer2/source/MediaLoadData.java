package com.google.android.exoplayer2.source;

/** Stand-in for ExoPlayer 2.14.1's MediaLoadData: the stand-in player does not report it, so only the type is used. */
public final class MediaLoadData {
    private MediaLoadData() {
    }
}
