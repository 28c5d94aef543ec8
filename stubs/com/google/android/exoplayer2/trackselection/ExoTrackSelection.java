package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

/** Stand-in for ExoPlayer 2.14.1's ExoTrackSelection: the tracks chosen from a group and the one playing now. */
public interface ExoTrackSelection {
    TrackGroup getTrackGroup();

    int length();

    int getIndexInTrackGroup(int index);

    Format getSelectedFormat();

    final class Definition {
        public final TrackGroup group;
        public final int[] tracks;

        public Definition(TrackGroup group, int... tracks) {
            this.group = group;
            this.tracks = tracks;
        }
    }

    interface Factory {
        ExoTrackSelection[] createTrackSelections(Definition[] definitions, BandwidthMeter bandwidthMeter);
    }
}
