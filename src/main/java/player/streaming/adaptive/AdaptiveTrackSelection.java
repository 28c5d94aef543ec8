package player.streaming.adaptive;

import f.j.a.b.f1;
import f.j.a.b.v2.u0.e_2;
import f.j.a.b.v2.u0.g_2;
import f.j.a.b.v2.v0.h_2;
import f.j.a.b.v2.v0.j_2;
import f.j.a.b.z2.b0;
import f.j.a.b.z2.l_2;
import f.j.a.b.z2.y;

import java.util.List;

public final class AdaptiveTrackSelection extends h_2 {

    /**
     * Set at the first out-of-bounds failure and never reset, so onOutOfBounds runs at most once
     * per instance.
     */
    public boolean reportedFailure;
    public final Runnable onOutOfBounds;

    public AdaptiveTrackSelection(
            g_2.a chunkSourceFactory,
            y selectionGroup,
            f.j.a.b.v2.v0.k.b bandwidthMeter,
            int type,
            int[] tracks,
            f.j.a.b.x2.h_2 timeProvider,
            int reason,
            l_2 adaptionEvaluator,
            long minDurationForQualityIncreaseMs,
            int minDurationForClockMs,
            boolean keepInReason,
            List<f1> ranges,
            j_2.c listener,
            Runnable onOutOfBounds
    ) {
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
    public void g(f.j.a.b.v2.v0.k.b bandwidthMeter, int type) {
        // An IndexOutOfBoundsException is swallowed on every call and reported only the first
        // time; other exceptions still propagate.
        try {
            super.g(bandwidthMeter, type);
        } catch (IndexOutOfBoundsException e) {
            if(!reportedFailure) {
                // The callback runs before the flag is set, so if it throws, the next failure
                // reports again.
                onOutOfBounds.run();
                reportedFailure = true;
            }
        }
    }

    /**
     * Each call builds one selection with a new evaluator and the shared callback.
     */
    public final static class Factory implements f.j.a.b.v2.v0.c.a {

        public final int minDurationForClockMs;
        public final l_2.a evaluatorFactory;
        public final g_2.a chunkSourceFactory;
        public final Runnable callback;

        public Factory(
                g_2.a chunkSourceFactory,
                l_2.a adaptionEvaluatorFactory,
                int minDurationForClockMs,
                Runnable callback
        ) {
            this.callback = callback;
            this.minDurationForClockMs = minDurationForClockMs;
            this.evaluatorFactory = adaptionEvaluatorFactory;
            this.chunkSourceFactory = chunkSourceFactory;
        }

        public Factory(l_2.a adaptionEvaluatorFactory, int minDurationForClockMs, Runnable callback) {
            // Uses e_2.x as the chunk source factory.
            this(e_2.x, adaptionEvaluatorFactory, minDurationForClockMs, callback);
        }

        public Factory(l_2.a adaptionEvaluatorFactory, Runnable callback) {
            // Uses 1 for minDurationForClockMs.
            this(adaptionEvaluatorFactory, 1, callback);
        }

        @Override
        public f.j.a.b.v2.v0.c a(y group, f.j.a.b.v2.v0.k.b bandwidth, int type, int[] tracks, f.j.a.b.x2.h_2 timeProvider, int reason, long minDurationForQualityIncreaseMs, boolean keepInReason, List<f1> ranges, j_2.c listener, b0 bandwidthMeter) {
            l_2 evaluator = evaluatorFactory.a();
            // Only a non-null meter is handed to the evaluator; otherwise the evaluator is left as
            // built.
            if(bandwidthMeter != null) {
                evaluator.h(bandwidthMeter);
            }

            // The bandwidth argument goes to the parent; bandwidthMeter reaches only the
            // evaluator.
            return new AdaptiveTrackSelection(chunkSourceFactory, group, bandwidth, type, tracks, timeProvider, reason, evaluator, minDurationForQualityIncreaseMs, minDurationForClockMs, keepInReason, ranges, listener, callback);
        }
    }
}
