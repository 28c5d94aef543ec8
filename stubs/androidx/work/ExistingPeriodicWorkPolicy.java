package androidx.work;

/**
 * Stand-in for androidx.work's ExistingPeriodicWorkPolicy (work-runtime): what a new periodic
 * request does to unfinished work under the same unique name. REPLACE cancels it; KEEP drops the
 * new request.
 */
public enum ExistingPeriodicWorkPolicy {
    REPLACE,
    KEEP
}
