package com.briridor.exoplayer.com.google.android.exoplayer.extractor;

/** Stand-in for ExoPlayer 1's SeekMap (as repackaged for the SDK): the key fetcher ignores seek maps, so only the type is used. */
public interface SeekMap {
}
