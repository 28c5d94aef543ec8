package com.briridor.exoplayer.com.google.android.exoplayer.extractor;

import java.io.IOException;

/** Stand-in for ExoPlayer 1's Extractor (as repackaged for the SDK): reads a container format from an input. */
public interface Extractor {
    int RESULT_CONTINUE = 0;
    int RESULT_SEEK = 1;
    int RESULT_END_OF_INPUT = -1;

    void init(ExtractorOutput output);

    boolean sniff(ExtractorInput input) throws IOException, InterruptedException;

    int read(ExtractorInput input, PositionHolder seekPosition) throws IOException, InterruptedException;
}
