package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

/** Stand-in for ExoPlayer 2.14.1's ExoPlayer: a Player that plays a MediaSource. */
public interface ExoPlayer extends Player {
    void setMediaSource(MediaSource mediaSource, boolean resetPosition);

    void prepare();
}
