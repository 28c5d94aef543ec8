package androidx.work;

/**
 * Stand-in for androidx.work's BackoffPolicy (work-runtime): how the wait before a retry grows with
 * each attempt.
 */
public enum BackoffPolicy {
    EXPONENTIAL,
    LINEAR
}
