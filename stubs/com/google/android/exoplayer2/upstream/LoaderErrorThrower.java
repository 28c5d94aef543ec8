package com.google.android.exoplayer2.upstream;

import java.io.IOException;

/** Stand-in for ExoPlayer 2.14.1's LoaderErrorThrower: rethrows a loader's fatal error. */
public interface LoaderErrorThrower {
    void maybeThrowError() throws IOException;
}
