package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer 2.14.1's MediaMetadata: the title of the media, if known. */
public final class MediaMetadata {
    public final String title;

    public MediaMetadata(String title) {
        this.title = title;
    }
}
