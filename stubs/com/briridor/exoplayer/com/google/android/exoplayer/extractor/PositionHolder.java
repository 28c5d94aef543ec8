package com.briridor.exoplayer.com.google.android.exoplayer.extractor;

/** Stand-in for ExoPlayer 1's PositionHolder (as repackaged for the SDK): where an extractor wants to read next. */
public final class PositionHolder {
    public long position;
}
