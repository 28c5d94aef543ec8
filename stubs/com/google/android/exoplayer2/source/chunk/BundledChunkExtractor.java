package com.google.android.exoplayer2.source.chunk;

/** Stand-in for ExoPlayer 2.14.1's BundledChunkExtractor: only its FACTORY is named. */
public final class BundledChunkExtractor implements ChunkExtractor {
    public static final ChunkExtractor.Factory FACTORY = new ChunkExtractor.Factory() {
    };

    private BundledChunkExtractor() {
    }
}
