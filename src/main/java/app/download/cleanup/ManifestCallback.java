/*
 * Callback with a per-item method taking an index and DeletionObject, plus onComplete.
 */
package app.download.cleanup;

public interface ManifestCallback
{
    void onPlaylistItem(int index, DeletionManager.DeletionObject context);

    void onComplete();
}
