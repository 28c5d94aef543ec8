package com.google.android.exoplayer2.text;

/** Stand-in for ExoPlayer 2.14.1's TextOutput: the stand-in renderers produce no cues, so only the type is used. */
public interface TextOutput {
}
