/*
 * Callback through which a download engine reports that cleanup has finished.
 */
package download.engine;

public interface CleanupListener {
    void cleanupComplete();
}
