package com.google.android.exoplayer2.trackselection;

/** Stand-in for ExoPlayer 2.14.1's TrackSelectionArray: one selection (or null) per renderer slot. */
public final class TrackSelectionArray {
    public final int length;
    private final ExoTrackSelection[] trackSelections;

    public TrackSelectionArray(ExoTrackSelection... trackSelections) {
        this.trackSelections = trackSelections;
        this.length = trackSelections.length;
    }

    public ExoTrackSelection get(int index) {
        return trackSelections[index];
    }
}
