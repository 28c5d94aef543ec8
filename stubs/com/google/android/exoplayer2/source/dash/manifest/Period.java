package com.google.android.exoplayer2.source.dash.manifest;

import java.util.Collections;
import java.util.List;

/** Stand-in for ExoPlayer 2.14.1's Period: one DASH period with its adaptation sets and event streams. */
public class Period {
    public final String id;
    public final long startMs;
    public final List<AdaptationSet> adaptationSets;
    public final List<EventStream> eventStreams;

    public Period(String id, long startMs, List<AdaptationSet> adaptationSets) {
        this(id, startMs, adaptationSets, Collections.emptyList());
    }

    public Period(String id, long startMs, List<AdaptationSet> adaptationSets, List<EventStream> eventStreams) {
        this.id = id;
        this.startMs = startMs;
        this.adaptationSets = Collections.unmodifiableList(adaptationSets);
        this.eventStreams = Collections.unmodifiableList(eventStreams);
    }

    public int getAdaptationSetIndex(int type) {
        for (int i = 0; i < adaptationSets.size(); i++) {
            if (adaptationSets.get(i).type == type) {
                return i;
            }
        }
        return -1;
    }
}
