package com.google.android.exoplayer2.upstream;

/** Stand-in for ExoPlayer 2.14.1's LoadErrorHandlingPolicy: how often a failed load is retried. */
public interface LoadErrorHandlingPolicy {
    int getMinimumLoadableRetryCount(int dataType);
}
