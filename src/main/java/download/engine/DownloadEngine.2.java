/*
 * Holds the shared state of a download engine (its executor, locks, current and pending download
 * threads, queued messages and flags) along with small helper types for transfer rates, per-asset
 * download state and block reasons. The outer class's only behaviour is throwing when it serves as
 * an executor's rejection handler, so a task the executor cannot accept surfaces as an exception.
 * ThroughputMeter turns byte counts sampled over time into a megabits-per-second figure.
 * DownloadFlags and TransferStats guard their counters with the object monitor, and BlockReason
 * maps a numeric block code to a readable name.
 */
package download.engine;

import static com.briridor.virtuososdk.utility.CommonUtil.CnCLogLevel.DEBUG;
import static com.briridor.virtuososdk.utility.CommonUtil.CnCLogLevel.INFO;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import app.download.api.ClientSettings;
import app.download.api.ConfigRegistry;
import sdk.internal.engine.model.storage.EngineVStorage;
import app.download.api.SegmentRecord;
import app.download.api.SegmentedAssetManager;
import app.filewatch.NetworkMonitor;

public final class DownloadEngine implements DownloadEngine2, EngineStateListener, RejectedExecutionHandler {
    public ExecutorService executorService;
    public CnCReentrantLock.LockToken engineLockState;

    public SchedulerHandler callback;

    public VirtuosoEngineStatus engineStatus = null;

    public Bundle pendingExtras = new Bundle();

    /**
     * Kept in AtomicReference so that reads and replacements from different threads see the latest
     * DownloadThread without taking generalLock.
     */
    public final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);
    public final AtomicReference<DownloadThread> pendingThread = new AtomicReference<>(null);

    /**
     * paused represents the state of the download engine pausing/resuming
     */
    public boolean paused = false;

    public long timestamp = 0L;

    // queued engine messages, guarded by mLock
    public final List<Message> messageQueue = new ArrayList<>();

    public List<ActiveSegment> listeners2 = new ArrayList<>();

    public Bundle config = null;

    public DownloadFlags flags = new DownloadFlags();

    public DownloadState config2;

    public EngineMonitor storageMonitor;

    public ConfigRegistry settings;

    public ClientSettings networkMonitor2;

    public EngineVStorage fileStore;

    public NetworkMonitor.NetworkStatus networkMonitor;
    public CnCReentrantLock generalLock;
    public Condition condition;

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        // The message names both the rejected task and the executor through their toString values,
        // which identifies which pool refused the work.
        throw new RejectedExecutionException("Task " + r + " rejected from " + executor);
    }

    /**
     * Accumulates bytes and elapsed milliseconds between calls; limit is the measuring window in
     * milliseconds, and the default of Long.MAX_VALUE means the counters are never cleared by
     * addBytes.
     */
    public static class ThroughputMeter implements Metric {
        public double bytes;
        public long elapsed;
        public long last;
        public long limit;

        public ThroughputMeter() {
            bytes = 0;
            elapsed = 0;
            last = 0;
            limit = Long.MAX_VALUE;
        }

        public ThroughputMeter(long limit) {
            bytes = 0;
            elapsed = 0;
            last = 0;
            this.limit = limit;
        }

        // megabits transferred per second of measured time
        @Override
        public double resetDefaults() {
            // Integer division truncates, so 2500 ms counts as 2 seconds, and anything under 1000
            // ms gives 0 seconds and a result of 0 rather than a division by zero.
            long seconds = elapsed / 1000;

            double result = 0;
            if (seconds > 0) {
                // 131072 bytes is one megabit (2^20 bits / 8), so 262144 bytes over 2000 ms gives
                // 2 megabits / 2 seconds = 1.0.
                result = bytes / 131072.0;
                result = result / seconds;
            }
            return result;
        }

        public void reset() {
            elapsed = 0;
            bytes = 0;
        }

        /**
         * Each call measures the interval since the previous call (or markStart) and adds it to
         * elapsed; without markStart first, last is 0 and the first interval is the whole epoch
         * time in milliseconds.
         */
        public synchronized void addBytes(long weight) {
            long now = new Date().getTime();
            // once the measuring window is exceeded start counting again
            if (elapsed >= limit) {
                bytes = 0;
                elapsed = 0;
            }
            else {
                elapsed += (now - last);
                bytes += weight;
            }
            // Updated on both branches so the next interval is measured from this call even after
            // a reset.
            last = now;
        }

        /**
         * Sets the baseline time for the next addBytes call and does not clear bytes or elapsed;
         * reset does that.
         */
        public void markStart() {
            last = new Date().getTime();
        }
    }

    public static class ThreadOwner {
        public DownloadEngine engine;
        public DownloadThread thread;

        public ThreadOwner() {}
    }

    /**
     * active is volatile and its accessors are synchronized; count and retries have no accessors
     * here and are only cleared together with active under the monitor in reset.
     */
    public static class DownloadFlags {
        public volatile boolean active;
        public int count;
        public int retries;

        public DownloadFlags() {
            active = false;
            count = 0;
            retries = 0;
        }

        public synchronized void reset() {
            active = false;
            count = 0;
            retries = 0;
        }

        public synchronized boolean isActive() {
            return active;
        }

        public synchronized void setActive(boolean value) {
            active = value;
        }
    }

    public static class TransferStats {
        public boolean finished = false;
        public long bytes = 0L;
        public int count = 0;

        public TransferStats() {}

        /**
         * Only the byte total is updated under the monitor; finished and count are plain fields
         * with no synchronization here.
         */
        public synchronized void addBytes(long amount) {
            bytes += amount;
        }
    }

    /**
     * Per-asset download state: counters are guarded by stateLock, with stateChanged as its
     * condition, and three ThroughputMeter instances track download, upload and stall timing.
     */
    public static final class DownloadState {

        public Context context;
        public SegmentedAssetManager asset;
        public String assetId;

        public boolean paused = false;
        public int retryCount = 0;
        public double speedEstimate = 0;
        public double allowedCell = 0;
        public double peakSpeed = 0;
        // storage reserved for transfers in progress
        public double lastRate = 0;
        public double maxRate = 0;
        public double allowanceUsed = 0;
        public int errorCount = 0;
        public long lastUpdate = 0;

        public DownloadListener flags;
        public DownloadConfig observerHolder;

        public AtomicBoolean cancelled = new AtomicBoolean(false);

        // guards the storage counters
        public final ReentrantLock stateLock = new ReentrantLock();
        public final Condition stateChanged = stateLock.newCondition();

        public ThroughputMeter downloadMeter = new ThroughputMeter();
        public ThroughputMeter uploadMeter = new ThroughputMeter();
        /**
         * A 15000 ms window, so this meter's counters restart after roughly 15 seconds of measured
         * time.
         */
        public ThroughputMeter stallTimer = new ThroughputMeter(15000L);

        public IPrepareURLObserver prepareObserver;
        public long startTime;
    }

    public static final class BlockReason {
        /**
         * Codes 0 to 9 map to fixed names; any other value, including negatives, returns
         * INVALID_BLOCK instead of throwing.
         */
        public static String nameOf(int reason) {
            switch (reason) {
                case 0:
                    return "DOWNLOAD_ALLOWED";
                case 1:
                    return "DOWNLOAD_BLOCKED_CELL";
                case 2:
                    return "DOWNLOAD_BLOCKED_BATTERY";
                case 3:
                    return "DOWNLOAD_BLOCKED_HEADROOM";
                case 4:
                    return "DOWNLOAD_BLOCKED_STORAGE";
                case 5:
                    return "DOWNLOAD_BLOCKED_PAUSED";
                case 6:
                    return "DOWNLOAD_BLOCKED_AUTHENTICATION";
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
}
