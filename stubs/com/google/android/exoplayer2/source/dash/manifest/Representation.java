package com.google.android.exoplayer2.source.dash.manifest;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;

/** Stand-in for ExoPlayer 2.14.1's Representation: one DASH representation, single- or multi-segment. */
public abstract class Representation {
    public final Format format;
    public final String baseUrl;
    public final long presentationTimeOffsetUs;
    private final RangedUri initializationUri;

    private Representation(Format format, String baseUrl, long presentationTimeOffsetUs, RangedUri initializationUri) {
        this.format = format;
        this.baseUrl = baseUrl;
        this.presentationTimeOffsetUs = presentationTimeOffsetUs;
        this.initializationUri = initializationUri;
    }

    public RangedUri getInitializationUri() {
        return initializationUri;
    }

    /** A representation that is one media file, as SegmentBase describes it. */
    public static class SingleSegmentRepresentation extends Representation {
        public final android.net.Uri uri;
        public final long contentLength;

        public SingleSegmentRepresentation(Format format, String baseUrl, RangedUri initializationUri, long contentLength) {
            super(format, baseUrl, 0, initializationUri);
            this.uri = android.net.Uri.parse(baseUrl);
            this.contentLength = contentLength;
        }
    }

    /**
     * A representation cut into numbered segments by a SegmentTemplate, either of one fixed duration
     * or listed by a SegmentTimeline.
     */
    public static class MultiSegmentRepresentation extends Representation {
        public static final int INDEX_UNBOUNDED = -1;

        private final long timescale;
        private final long startNumber;
        private final long segmentDuration;
        private final long[] timelineStarts;
        private final long[] timelineDurations;

        public MultiSegmentRepresentation(Format format, String baseUrl, RangedUri initializationUri, long timescale,
                long presentationTimeOffset, long startNumber, long segmentDuration, long[] timelineStarts,
                long[] timelineDurations) {
            super(format, baseUrl, presentationTimeOffset * 1_000_000 / timescale, initializationUri);
            this.timescale = timescale;
            this.startNumber = startNumber;
            this.segmentDuration = segmentDuration;
            this.timelineStarts = timelineStarts;
            this.timelineDurations = timelineDurations;
        }

        public long getFirstSegmentNum() {
            return startNumber;
        }

        public long getSegmentCount(long periodDurationUs) {
            if (timelineDurations != null) {
                return timelineDurations.length;
            }
            if (periodDurationUs == C.TIME_UNSET) {
                return INDEX_UNBOUNDED;
            }
            long segmentDurationUs = segmentDuration * 1_000_000 / timescale;
            return (periodDurationUs + segmentDurationUs - 1) / segmentDurationUs;
        }

        public long getTimeUs(long segmentNum) {
            long index = segmentNum - startNumber;
            long ticks = timelineStarts != null ? timelineStarts[(int) index] : index * segmentDuration;
            return ticks * 1_000_000 / timescale - presentationTimeOffsetUs;
        }

        public long getDurationUs(long segmentNum, long periodDurationUs) {
            if (timelineDurations != null) {
                return timelineDurations[(int) (segmentNum - startNumber)] * 1_000_000 / timescale;
            }
            long segmentCount = getSegmentCount(periodDurationUs);
            if (segmentCount != INDEX_UNBOUNDED && segmentNum == startNumber + segmentCount - 1) {
                return periodDurationUs - getTimeUs(segmentNum);
            }
            return segmentDuration * 1_000_000 / timescale;
        }
    }
}
