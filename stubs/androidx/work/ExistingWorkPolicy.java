package androidx.work;

/**
 * Stand-in for androidx.work's ExistingWorkPolicy (work-runtime): what a new one-time request does
 * to unfinished work under the same unique name. REPLACE cancels it; APPEND runs after it.
 */
public enum ExistingWorkPolicy {
    REPLACE,
    APPEND
}
