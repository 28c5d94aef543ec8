package com.google.android.exoplayer2.source;

/** Stand-in for ExoPlayer 2.14.1's LoadEventInfo: the stand-in player does not report it, so only the type is used. */
public final class LoadEventInfo {
    private LoadEventInfo() {
    }
}
