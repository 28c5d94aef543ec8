package com.briridor.exoplayer.com.google.android.exoplayer.upstream;

import java.io.IOException;

/** Stand-in for ExoPlayer 1's DataSource (as repackaged for the SDK): reads the bytes a DataSpec names. */
public interface DataSource {
    long open(DataSpec dataSpec) throws IOException;

    void close() throws IOException;

    int read(byte[] buffer, int offset, int readLength) throws IOException;
}
