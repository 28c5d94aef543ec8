package com.briridor.exoplayer.com.google.android.exoplayer.extractor;

import java.io.IOException;

/** Stand-in for ExoPlayer 1's ExtractorInput (as repackaged for the SDK): reads and peeks a media stream. */
public interface ExtractorInput {
    boolean readFully(byte[] target, int offset, int length, boolean allowEndOfInput) throws IOException, InterruptedException;

    void skipFully(int length) throws IOException, InterruptedException;

    void peekFully(byte[] target, int offset, int length) throws IOException, InterruptedException;

    void resetPeekPosition();

    long getPosition();
}
