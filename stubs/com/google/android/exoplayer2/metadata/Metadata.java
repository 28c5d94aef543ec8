package com.google.android.exoplayer2.metadata;

import java.util.Arrays;
import java.util.List;

/** Stand-in for ExoPlayer 2.14.1's Metadata: a list of metadata entries. */
public final class Metadata {
    private final List<Entry> entries;

    public Metadata(Entry... entries) {
        this.entries = Arrays.asList(entries);
    }

    public int length() {
        return entries.size();
    }

    public Entry get(int index) {
        return entries.get(index);
    }

    public interface Entry {
    }
}
