package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer 2.14.1's ExoTimeoutException: a player operation that did not finish in time. */
public final class ExoTimeoutException extends RuntimeException {
    public static final int TIMEOUT_OPERATION_RELEASE = 1;
    public static final int TIMEOUT_OPERATION_SET_FOREGROUND_MODE = 2;

    public final int timeoutOperation;

    public ExoTimeoutException(int timeoutOperation) {
        super("Player operation timed out: " + timeoutOperation);
        this.timeoutOperation = timeoutOperation;
    }
}
