package com.google.android.exoplayer2.source.chunk;

/** Stand-in for ExoPlayer 2.14.1's ChunkExtractor: the stand-in chunk sources load no chunks, so only the factory type is used. */
public interface ChunkExtractor {
    interface Factory {
    }
}
