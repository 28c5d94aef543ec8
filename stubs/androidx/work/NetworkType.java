package androidx.work;

/**
 * Stand-in for androidx.work's NetworkType (work-runtime): the network a request waits for.
 */
public enum NetworkType {
    NOT_REQUIRED,
    CONNECTED,
    UNMETERED
}
