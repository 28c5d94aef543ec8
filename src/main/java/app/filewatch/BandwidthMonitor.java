package app.filewatch;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * The shared free-space monitor of the storage that downloads are written to: the root given by
 * setRoot, else the external storage. Figures change only on refresh().
 */
public final class BandwidthMonitor {
    public static final BandwidthMonitor instance = new BandwidthMonitor();

    public String root = null;
    public String state = Environment.MEDIA_UNKNOWN;
    public double freeSpace = 0.0;

    public static BandwidthMonitor getInstance() {
        return instance;
    }

    public synchronized void setRoot(String root) {
        this.root = root;
    }

    public synchronized void refresh() {
        File directory = root != null ? new File(root) : Environment.getExternalStorageDirectory();
        if (root == null) {
            state = Environment.getExternalStorageState();
        } else {
            // A root of its own counts as mounted when its nearest existing folder is there.
            File existing = directory;
            while (existing != null && !existing.exists()) {
                existing = existing.getParentFile();
            }
            state = existing != null && existing.isDirectory() ? Environment.MEDIA_MOUNTED : Environment.MEDIA_UNMOUNTED;
            directory = existing;
        }
        try {
            freeSpace = directory == null ? 0.0 : new StatFs(directory.getPath()).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            freeSpace = 0.0;
        }
    }

    public synchronized boolean isMounted() {
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public synchronized boolean isWritable(Context context) {
        if (!isMounted()) {
            return false;
        }
        File directory = root != null ? new File(root) : context.getExternalFilesDir(null);
        while (directory != null && !directory.exists()) {
            directory = directory.getParentFile();
        }
        return directory != null && directory.canWrite();
    }

    public synchronized double getFreeSpace() {
        return freeSpace;
    }
}
