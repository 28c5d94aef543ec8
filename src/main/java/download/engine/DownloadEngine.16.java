/*
 * Declares a download engine that holds shared download state and handles tasks that a thread pool
 * refuses. DownloadState groups throughput meters, counters, a cancellation flag and a lock with
 * its condition. DownloadFlags guards its active, retry and count values behind synchronized
 * methods. BlockReason turns integer block codes into names. The engine keeps two atomic
 * references to downloader threads, starting null, plus a Bundle of extras, and it throws when an
 * executor rejects a task.
 */
package download.engine;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import app.download.api.SegmentedAssetManager;
import app.filewatch.NetworkMonitor;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class DownloadEngine implements VastAd, EngineStateListener, RejectedExecutionHandler {

    public static final class DownloadState {
        public IPrepareURLObserver prepareObserver;
        public DownloadListener flags;
        public DownloadConfig observerHolder;
        public Context context;
        public SegmentedAssetManager asset;
        public ThroughputMeter downloadMeter;
        public ThroughputMeter uploadMeter;
        public ThroughputMeter stallTimer;
        public boolean paused = false;
        public int retryCount = 0;
        public long startTime;
        public double speedEstimate = 0;
        public double allowedCell = 0;
        public double peakSpeed = 0;
        public double lastRate = 0;
        public double maxRate = 0;
        public double allowanceUsed = 0;
        public int errorCount = 0;
        public long lastUpdate = 0;
        public String assetId;
        /**
         * The flag is atomic, so threads can read or set it without first taking stateLock.
         */
        public AtomicBoolean cancelled = new AtomicBoolean(false);
        public final ReentrantLock stateLock = new ReentrantLock();

        /**
         * The condition comes from stateLock, so a thread must hold stateLock before awaiting or
         * signalling it; otherwise Java throws IllegalMonitorStateException.
         */
        public final Condition stateChanged  = stateLock.newCondition();;

        public DownloadState(){
            downloadMeter = new ThroughputMeter();
            uploadMeter   = new ThroughputMeter();
            // stallTimer is the only meter built with an argument; the other two use the
            // no-argument constructor.
            stallTimer    = new ThroughputMeter(15000L);
        }
    }

    // Resolves a download block reason code to its name.
    public static final class BlockReason {
        /**
         * Cases are listed out of numeric order, but each code from 0 to 9 has its own name; for
         * example, 3 gives DOWNLOAD_BLOCKED_HEADROOM. Any other value, such as -1 or 10, falls to
         * INVALID_BLOCK.
         */
        public static String blockReasonName(int reason) {
            switch (reason) {
                case 0:
                    return "DOWNLOAD_ALLOWED";

                case 5:
                    return "DOWNLOAD_BLOCKED_PAUSED";

                case 6:
                    return "DOWNLOAD_BLOCKED_AUTHENTICATION";

                case 2:
                    return "DOWNLOAD_BLOCKED_BATTERY";

                case 3:
                    return "DOWNLOAD_BLOCKED_HEADROOM";

                case 4:
                    return "DOWNLOAD_BLOCKED_STORAGE";

                case 1:
                    return "DOWNLOAD_BLOCKED_CELL";

                case 7:
                    return "DOWNLOAD_BLOCKED_WIFI";

                case 8:
                    return "DOWNLOAD_BLOCKED_MAX_ASSETS_REACHED";

                case 9:
                    return "DOWNLOAD_BLOCKED_ASSET_EXPIRED";

                default:
                    return "INVALID_BLOCK";
            }
        }
    }

    /**
     * Pairs a DownloaderThread with a DownloadEngine; both fields are null until a caller assigns
     * them.
     */
    public static class WorkerSlot {
        public WorkerSlot() {
        }

        public DownloaderThread thread;

        public DownloadEngine engine;
    }

    public static class DownloadFlags {
        public volatile boolean active;
        public int retries;
        public int count;

        public DownloadFlags() {
            this.active = false;
            this.retries = 0;
            this.count = 0;
        }

        /**
         * Clears all three fields under the instance monitor, so another synchronized method never
         * sees a half-reset state.
         */
        synchronized public void reset() {
            this.active = false;
            this.retries = 0;
            this.count = 0;
        }

        /**
         * Since active is also volatile, it can be read directly, but retries and count only have
         * visibility guarantees through synchronized access.
         */
        synchronized public boolean isActive() {
            return this.active;
        }

        synchronized public void setActive(boolean active) {
            this.active = active;
        }
    }

    public NetworkMonitor.NetworkStatus networkMonitor = null;

    public VirtuosoEngineStatus engineStatus = null;

    public Bundle extras = new Bundle();

    /**
     * Both references start null, and compareAndSet can swap them between threads without a lock.
     */
    public final AtomicReference<DownloaderThread> activeThread = new AtomicReference<>(null);
    public final AtomicReference<DownloaderThread> pendingThread = new AtomicReference<>(null);

    public long timestamp = 0;

    public DownloadState downloadState;
    public DownloadFlags flags = new DownloadFlags();
    public ProgressCounter progress = new ProgressCounter();

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        // Works like ThreadPoolExecutor's abort policy: the rejected task is not dropped silently,
        // and execute passes this exception to whoever submitted the task.
        throw new RejectedExecutionException("Task " + r + " rejected from " + executor);
    }
}
