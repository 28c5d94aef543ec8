package app.download.cleanup;

import android.text.TextUtils;

import java.io.File;

/**
 * Deletes the files of a batch of deletion objects off the caller's thread. Each object's result
 * goes to the callback, then onComplete: 0 an object never loaded, 1 deleted, 2 already gone,
 * 3 no path, 4 the delete failed.
 */
public class DeletionThread extends Thread {

    public final ManifestCallback callback;
    public DeletionManager.DeletionObject[] deletions;

    public DeletionThread(ManifestCallback callback) {
        super("DeletionThread");
        this.callback = callback;
    }

    public void setDeletions(DeletionManager.DeletionObject[] deletions) {
        this.deletions = deletions;
    }

    @Override
    public void run() {
        if (deletions != null) {
            for (DeletionManager.DeletionObject obj : deletions) {
                callback.onPlaylistItem(delete(obj), obj);
            }
        }
        callback.onComplete();
    }

    public static int delete(DeletionManager.DeletionObject obj) {
        if (obj == null || obj.id < 0)
            return 0;
        if (TextUtils.isEmpty(obj.filePath))
            return 3;
        File file = new File(obj.filePath);
        if (!file.exists())
            return 2;
        return deleteRecursively(file) ? 1 : 4;
    }

    public static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }
}
