package com.briridor.exoplayer.com.google.android.exoplayer.extractor;

/** Stand-in for ExoPlayer 1's TrackOutput (as repackaged for the SDK): the key fetcher takes no samples, so only the type is used. */
public interface TrackOutput {
}
