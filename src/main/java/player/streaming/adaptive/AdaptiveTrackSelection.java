/*
 * A DASH chunk source that behaves like DefaultDashChunkSource, except that an
 * IndexOutOfBoundsException thrown while applying an updated manifest is swallowed and
 * onOutOfBounds runs on the first such failure. ExoPlayer asks the nested Factory for each chunk
 * source it needs. The Factory creates a fresh DataSource from evaluatorFactory, attaches the
 * transfer listener, and passes its stored chunkSourceFactory, minDurationForClockMs and callback
 * into the constructor with the remaining arguments unchanged. The callback is shared by every
 * chunk source one Factory creates, while the once-only flag belongs to each chunk source.
 */
package player.streaming.adaptive;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.chunk.BundledChunkExtractor;
import com.google.android.exoplayer2.source.chunk.ChunkExtractor;
import com.google.android.exoplayer2.source.dash.DashChunkSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.dash.PlayerEmsgHandler;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.LoaderErrorThrower;

import java.util.List;

public final class AdaptiveTrackSelection extends DefaultDashChunkSource {

    /**
     * Set after the first reported failure and never cleared, so onOutOfBounds runs at most once
     * per instance.
     */
    public boolean reportedFailure;
    public final Runnable onOutOfBounds;

    public AdaptiveTrackSelection(
            ChunkExtractor.Factory chunkSourceFactory,
            LoaderErrorThrower selectionGroup,
            com.google.android.exoplayer2.source.dash.manifest.DashManifest bandwidthMeter,
            int type,
            int[] tracks,
            ExoTrackSelection timeProvider,
            int reason,
            DataSource adaptionEvaluator,
            long minDurationForQualityIncreaseMs,
            int minDurationForClockMs,
            boolean keepInReason,
            List<Format> ranges,
            PlayerEmsgHandler.PlayerTrackEmsgHandler listener,
            Runnable onOutOfBounds
    ) {
        // Arguments go to the superclass in the order received; only onOutOfBounds is kept here.
        super(
                chunkSourceFactory,
                selectionGroup,
                bandwidthMeter,
                type,
                tracks,
                timeProvider,
                reason,
                adaptionEvaluator,
                minDurationForQualityIncreaseMs,
                minDurationForClockMs,
                keepInReason,
                ranges,
                listener
        );
        this.onOutOfBounds = onOutOfBounds;
    }

    @Override
    public void updateManifest(com.google.android.exoplayer2.source.dash.manifest.DashManifest bandwidthMeter, int type) {
        // Only IndexOutOfBoundsException is caught; other exceptions from the superclass still
        // propagate. After a caught failure the call returns normally, so the caller sees no
        // error.
        try {
            super.updateManifest(bandwidthMeter, type);
        } catch (IndexOutOfBoundsException e) {
            if(!reportedFailure) {
                onOutOfBounds.run();
                reportedFailure = true;
            }
        }
    }

    public final static class Factory implements DashChunkSource.Factory {

        public final int minDurationForClockMs;
        public final DataSource.Factory evaluatorFactory;
        public final ChunkExtractor.Factory chunkSourceFactory;
        public final Runnable callback;

        public Factory(
                ChunkExtractor.Factory chunkSourceFactory,
                DataSource.Factory adaptionEvaluatorFactory,
                int minDurationForClockMs,
                Runnable callback
        ) {
            this.callback = callback;
            this.minDurationForClockMs = minDurationForClockMs;
            this.evaluatorFactory = adaptionEvaluatorFactory;
            this.chunkSourceFactory = chunkSourceFactory;
        }

        public Factory(DataSource.Factory adaptionEvaluatorFactory, int minDurationForClockMs, Runnable callback) {
            // Uses BundledChunkExtractor.FACTORY as the chunk source factory.
            this(BundledChunkExtractor.FACTORY, adaptionEvaluatorFactory, minDurationForClockMs, callback);
        }

        public Factory(DataSource.Factory adaptionEvaluatorFactory, Runnable callback) {
            // Defaults minDurationForClockMs to 1, so new Factory(f, cb) is the same as new
            // Factory(BundledChunkExtractor.FACTORY, f, 1, cb).
            this(adaptionEvaluatorFactory, 1, callback);
        }

        @Override
        public DashChunkSource createDashChunkSource(LoaderErrorThrower group, com.google.android.exoplayer2.source.dash.manifest.DashManifest bandwidth, int type, int[] tracks, ExoTrackSelection timeProvider, int reason, long minDurationForQualityIncreaseMs, boolean keepInReason, List<Format> ranges, PlayerEmsgHandler.PlayerTrackEmsgHandler listener, TransferListener bandwidthMeter) {
            // One DataSource is requested per chunk source and handed to it as adaptionEvaluator.
            DataSource evaluator = evaluatorFactory.createDataSource();
            // The transfer listener is optional. When present, it is attached before the chunk
            // source is built, so it is notified of this DataSource's transfers.
            if(bandwidthMeter != null) {
                evaluator.addTransferListener(bandwidthMeter);
            }

            return new AdaptiveTrackSelection(chunkSourceFactory, group, bandwidth, type, tracks, timeProvider, reason, evaluator, minDurationForQualityIncreaseMs, minDurationForClockMs, keepInReason, ranges, listener, callback);
        }
    }
}
