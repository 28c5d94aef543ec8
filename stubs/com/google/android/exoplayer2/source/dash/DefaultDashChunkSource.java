package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.chunk.ChunkExtractor;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.LoaderErrorThrower;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExoPlayer 2.14.1's DefaultDashChunkSource: keeps the representations of its selected
 * tracks in step with each new manifest. The stand-in player renders nothing, so no chunk is loaded.
 */
public class DefaultDashChunkSource implements DashChunkSource {
    private final int[] adaptationSetIndices;
    private final ExoTrackSelection trackSelection;
    private Representation[] representations;

    public DefaultDashChunkSource(ChunkExtractor.Factory chunkExtractorFactory, LoaderErrorThrower manifestLoaderErrorThrower,
            DashManifest manifest, int periodIndex, int[] adaptationSetIndices, ExoTrackSelection trackSelection, int trackType,
            DataSource dataSource, long elapsedRealtimeOffsetMs, int maxSegmentsPerLoad, boolean enableEventMessageTrack,
            List<Format> closedCaptionFormats, PlayerEmsgHandler.PlayerTrackEmsgHandler playerTrackEmsgHandler) {
        this.adaptationSetIndices = adaptationSetIndices;
        this.trackSelection = trackSelection;
        this.representations = resolve(manifest, periodIndex);
    }

    @Override
    public void updateManifest(DashManifest newManifest, int newPeriodIndex) {
        representations = resolve(newManifest, newPeriodIndex);
    }

    public Representation[] getRepresentations() {
        return representations;
    }

    private Representation[] resolve(DashManifest manifest, int periodIndex) {
        List<Representation> all = new ArrayList<>();
        for (int index : adaptationSetIndices) {
            all.addAll(manifest.getPeriod(periodIndex).adaptationSets.get(index).representations);
        }
        Representation[] selected = new Representation[trackSelection.length()];
        for (int i = 0; i < selected.length; i++) {
            selected[i] = all.get(trackSelection.getIndexInTrackGroup(i));
        }
        return selected;
    }
}
