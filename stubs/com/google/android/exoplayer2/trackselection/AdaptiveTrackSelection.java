package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

/** Stand-in for ExoPlayer 2.14.1's AdaptiveTrackSelection: plays the highest bitrate within a share of the estimate. */
public class AdaptiveTrackSelection implements ExoTrackSelection {
    public static final float DEFAULT_BANDWIDTH_FRACTION = 0.7f;

    private final TrackGroup group;
    private final int[] tracks;
    private final BandwidthMeter bandwidthMeter;

    protected AdaptiveTrackSelection(TrackGroup group, int[] tracks, BandwidthMeter bandwidthMeter) {
        this.group = group;
        this.tracks = tracks;
        this.bandwidthMeter = bandwidthMeter;
    }

    @Override
    public TrackGroup getTrackGroup() {
        return group;
    }

    @Override
    public int length() {
        return tracks.length;
    }

    @Override
    public int getIndexInTrackGroup(int index) {
        return tracks[index];
    }

    @Override
    public Format getSelectedFormat() {
        long allowed = (long) (bandwidthMeter.getBitrateEstimate() * DEFAULT_BANDWIDTH_FRACTION);
        Format best = null;
        Format lowest = null;
        for (int track : tracks) {
            Format format = group.getFormat(track);
            if (format.bitrate <= allowed && (best == null || format.bitrate > best.bitrate)) {
                best = format;
            }
            if (lowest == null || format.bitrate < lowest.bitrate) {
                lowest = format;
            }
        }
        return best != null ? best : lowest;
    }

    public static class Factory implements ExoTrackSelection.Factory {
        @Override
        public ExoTrackSelection[] createTrackSelections(Definition[] definitions, BandwidthMeter bandwidthMeter) {
            ExoTrackSelection[] selections = new ExoTrackSelection[definitions.length];
            for (int i = 0; i < definitions.length; i++) {
                if (definitions[i] != null) {
                    selections[i] = new AdaptiveTrackSelection(definitions[i].group, definitions[i].tracks, bandwidthMeter);
                }
            }
            return selections;
        }
    }
}
