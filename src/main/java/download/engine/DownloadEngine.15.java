/*
 * Holds the state of a download engine in public fields and small nested holder classes, and maps
 * block-reason codes to readable names. The engine also serves as a thread pool's rejection
 * handler, which throws rather than dropping a task. Each download's context, listener,
 * configuration, counters and rate meters live in a DownloadState. DownloadFlags and
 * ProgressCounter use synchronized methods so that several threads can update them without losing
 * writes.
 */
package download.engine;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcelable;
import app.download.sdk.core.api.EventQueue;
import app.download.api.SegmentedAssetManager;
import app.download.sdk.core.api.concurrent.AssetRegistry;
import app.download.api.concurrent.TaskHook;
import app.download.sdk.core.api.concurrent.base.AbstractMessage;
import app.download.sdk.core.api.concurrent.base.MessageCallback;
import app.filewatch.NetworkMonitor;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One instance fills three roles: the engine, its own state listener, and the rejection policy for
 * thread pools it is registered with.
 */
public final class DownloadEngine implements DownloadEngine2, EngineStateListener, RejectedExecutionHandler {
    public ExecutorListener executorListener;
    public long statusTimestamp = 0L;
    public List<ActiveSegment> activeSegments = new ArrayList<>();
    public long queueTimestamp = 0L;
    public NetworkMonitor.Callback networkCallback;
    public CnCReentrantLock.CnCCondition engineLockHolder;
    public CnCReentrantLock queueLock;
    public Condition queueCondition;

    public ExecutorService executor;
    /**
     * Starts as an empty Bundle rather than null, so readers can add or fetch extras without a
     * null check.
     */
    public Bundle statusExtras = new Bundle();
    /**
     * Keeping the active and pending thread in AtomicReference fields lets any thread read or
     * replace them and see the latest value without taking a lock.
     */
    public final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);
    public final AtomicReference<DownloadThread> pendingThread = new AtomicReference<>(null);
    public final List<Message> pendingMessages = new ArrayList<>();
    public final Object messageLock = new Object();
    public HandlerThread handlerThread;
    public Handler handler;
    public DownloadState state;
    public EventQueue eventQueue;
    public CnCReentrantLock engineLock;

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        // Throwing makes the submitting call fail visibly instead of losing the task; the message
        // names both objects, for example "Task r rejected from executor".
        throw new RejectedExecutionException("Task " + r + " rejected from " + executor);
    }

    public static class WorkerSlot {
        public DownloadEngine engine;
        public DownloadThread thread;

        public WorkerSlot() {
        }
    }

    public static class DownloadFlags {
        /**
         * The field is volatile and its accessors are synchronized, so a flag set on one thread is
         * visible to a reader on another.
         */
        public volatile boolean active = false;
        public int retries = 0;
        public int count = 0;

        /**
         * Clearing all three fields under one monitor means a thread calling another synchronized
         * method never sees a half-reset object, such as active false while retries is still
         * nonzero.
         */
        public synchronized void reset() {
            active = false;
            retries = 0;
            count = 0;
        }

        public synchronized boolean isActive() {
            return active;
        }

        public synchronized void setActive(boolean active) {
            this.active = active;
        }
    }

    public static class ProgressCounter {
        public boolean completed = false;
        public long bytes = 0L;
        public int count = 0;

        public ProgressCounter() {
        }

        /**
         * A += on a long is a separate read, add and write, so this method is synchronized; two
         * threads each adding 100 to 0 then always leave 200, never 100.
         */
        public synchronized void addBytes(long bytes) {
            this.bytes += bytes;
        }
    }

    public static final class DownloadState {
        public Context context;
        public String assetId;
        public SegmentedAssetManager asset;
        public DownloadListener listener;
        public IPrepareURLObserver prepareObserver;
        public DownloadConfig config;
        public long startTime;

        public boolean flushing = false;
        public int retryCount = 0;
        public double speedEstimate = 0.0;
        public double allowedCell = 0.0;
        public double peakSpeed = 0.0;
        public double lastRate = 0.0;
        public double maxRate = 0.0;
        public double allowanceUsed = 0.0;
        public int errorCount = 0;
        public long lastUpdate = 0L;
        /**
         * An AtomicBoolean lets any thread set or test cancellation without holding stateLock.
         */
        public AtomicBoolean cancelled = new AtomicBoolean(false);

        public final ReentrantLock stateLock = new ReentrantLock();
        /**
         * The condition is bound to stateLock, so a thread must hold stateLock before awaiting or
         * signalling it, or Java throws IllegalMonitorStateException.
         */
        public final Condition stateChanged = stateLock.newCondition();
        public ThroughputMeter downloadMeter = new ThroughputMeter();
        public ThroughputMeter uploadMeter = new ThroughputMeter();
        public ThroughputMeter stallTimer = new ThroughputMeter(15000L);
    }

    /**
     * Names of the reasons for which a download may be blocked.
     */
    public static final class BlockReason {

        /**
         * Codes 0 through 9 each map to one name, and any other value, negative ones included,
         * falls to INVALID_BLOCK; for example 3 gives DOWNLOAD_BLOCKED_HEADROOM and 10 gives
         * INVALID_BLOCK.
         */
        public static String blockReasonName(int blockReason) {
            switch (blockReason) {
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
