/*
 * Holds the shared state and helpers of a download engine. DownloadState gathers one download's
 * counters, its locks and three ThroughputMeter instances. ThroughputMeter adds up bytes and
 * elapsed time between calls and turns them into a rate. ResubmitRunnable takes a wrapped task,
 * marks it cancelled and hands it back to an executor under a lock. BlockReason turns numeric
 * block codes into readable names.
 */
package download.engine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import app.download.api.BackplaneSettingsBuilder;
import app.download.api.ClientSettings;
import app.download.api.ConfigRegistry;
import app.download.api.SegmentedAssetManager;
import app.download.api.concurrent.CnCThreadPoolExecutor;
import app.download.api.concurrent.Named;
import app.download.api.concurrent.NamedThreadFactory;
import app.download.api.concurrent.PrioritizedTask;
import sdk.core.download.manager.base.concurrent.UpdateThreadPool;
import app.filewatch.NetworkMonitor;
import app.filewatch.StateSource;

public final class DownloadEngine implements DownloadEngine2, EngineStateListener, RejectedExecutionHandler {

    /**
     * Stored values used by the downloader
     */
    public static final class DownloadState {

        public AtomicBoolean cancelled;
        public boolean paused = false;
        public final ReentrantLock stateLock;
        public final Condition stateChanged;

        public int retryCount = 0;
        public SegmentedAssetManager asset;
        public double speedEstimate = 0;
        public double allowedCell = 0;
        public double peakSpeed = 0;
        public double lastRate = 0;
        public double currentUsage = 0;
        public double allowanceUsed = 0;
        public int errorCount = 0;
        public long lastUpdate = 0;
        public long startTime;
        public String assetId;
        public Context context;
        public DownloadConfig observerHolder;
        public DownloadListener flags;
        public IPrepareURLObserver prepareObserver;
        public DownloadState(){
            cancelled = new AtomicBoolean(false);
            stateLock = new ReentrantLock();
            // The condition is made from stateLock, so a thread must hold stateLock to wait on or
            // signal stateChanged.
            stateChanged = stateLock.newCondition();
            downloadMeter = new ThroughputMeter();
            uploadMeter = new ThroughputMeter();
            // The stall timer starts a new window once 15000 ms have built up, so it only reflects
            // recent traffic. The other two meters have no limit and keep adding for as long as
            // they run.
            stallTimer = new ThroughputMeter(15000);

        }
        public ThroughputMeter downloadMeter;
        public ThroughputMeter uploadMeter;
        public ThroughputMeter stallTimer;
    }

    public static final class BlockReason {
        /**
         * Codes 0 to 9 each map to a fixed name. Any other value, negatives included, gives
         * "INVALID_BLOCK". For example, 5 gives "DOWNLOAD_BLOCKED_PAUSED".
         */
        public static String blockReasonName(int reason) {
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

    public long startTime = 0;
    public ConfigRegistry settings;

    public ClientSettings networkMonitor2;
    // Threads for downloading
    public ExecutorService downloadExecutor;
    public DownloadState config2;

    public BackplaneSettingsBuilder fileStore;
    // Network info
    public NetworkMonitor.NetworkStatus networkMonitor;
    public StateSource batteryDefaults;
    public EngineMonitor storageMonitor;

    public CnCThreadPoolExecutor downloader;
    public VirtuosoEngineStatus engineStatus = null;
    /**
     * Both bundles are created with the engine, so they start empty rather than null.
     */
    public Bundle pendingExtras = new Bundle();
    public Bundle extras = new Bundle();
    // current download thread
    public final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);
    // pending download thread
    public final AtomicReference<DownloadThread> pendingThread = new AtomicReference<>(null);

    public boolean paused = false;
    public long timestamp = 0;
    public final List<Message> pendingMessages = new ArrayList<>();
    public final Object lock = new Object();
    public CnCReentrantLock stateLock;
    public CnCReentrantLock.CnCCondition lockToken;
    public Condition condition;

    public OrderedBlockingDeque<PrioritizedTask> messageQueue;

    public Handler handler;

    /**
     * reset, isActive and setActive all lock the same instance monitor, so a reset cannot
     * interleave with a flag change. active is also volatile, so a direct field read still sees
     * the latest write.
     */
    public static class DownloadFlags {
        public volatile boolean active = false;

        public int retries = 0;

        public int count = 0;

        public synchronized void reset() {
            active = false;
            retries = 0;
            count = 0;
        }

        public synchronized boolean isActive() {
            return active;
        }

        public synchronized void setActive(boolean flag) {
            this.active = flag;
        }
    }
    
    /**
     * Sends a rejected or displaced task back to an executor in cancelled form instead of dropping
     * it.
     */
    public static class ResubmitRunnable implements Runnable{

        public final Runnable task;
        public final ThreadPoolExecutor exec;
        public final CnCReentrantLock lock;

        public ResubmitRunnable(Runnable task, ThreadPoolExecutor exec, CnCReentrantLock lock){
            this.task = task;
            this.exec = exec;
            this.lock = lock;
        }
        @Override
        public void run(){
            // Only the UpdateThreadPool.TaskRunnable wrapper is handled; any other Runnable makes
            // run do nothing. The inner task is cast to MessageTask, so a wrapper around any other
            // type throws ClassCastException.
            if(task instanceof UpdateThreadPool.TaskRunnable){
                try {
                    lock.lock();
                    MessageTask dt = (MessageTask) ((UpdateThreadPool.TaskRunnable)task).getTask();
                    dt.setCancelled(true);
                    exec.submit(dt);
                } finally {
                    // The unlock sits in finally, so the lock is released even when submit throws,
                    // for example on a shut-down executor.
                    lock.unlock();
                }
            }
        }
    }

    public static class WorkerSlot {
        public DownloadEngine engine;
        public DownloadThread thread;

        public WorkerSlot() {}
    }

    /**
     * Rate over an accumulated window: bytes and elapsed_ms grow on each addBytes call until
     * elapsed_ms reaches limit.
     */
    public static class ThroughputMeter implements Metric{
        public double bytes = 0;
        public long last_time = 0;
        public long elapsed_ms = 0;
        public long limit = Long.MAX_VALUE; // if no limit specified wait indefinitely
        public ThroughputMeter(){

        }
        public ThroughputMeter(long l)
        {
            limit =l;
        }
        @Override
        public double resetDefaults(){
            // Integer division drops partial seconds, so under one second of elapsed time gives a
            // rate of 0. Example: 1310720 bytes over 10500 ms gives s = 10, then 1310720 / 131072
            // = 10, divided by 10 = 1.0.
            long s = elapsed_ms /1000;
            double defaultRate = 0.0;
            if(s > 0) {
                defaultRate = (bytes/(131072))/s; // bytes to megabits per second
            }
            return defaultRate;
        }
        /**
         * last_time is left as it was, so the next addBytes still measures from the previous call.
         * This method is not synchronized, unlike addBytes.
         */
        public void reset(){
            elapsed_ms = 0;
            bytes = 0;
        }
        /**
         * Each call adds the time since the previous call or since markStart. If neither has
         * happened, last_time is still 0 and the whole epoch time would be counted. So markStart
         * must run before the first addBytes.
         */
        public synchronized void addBytes(long b){
            long b_time = new Date().getTime();
            // if time greater than limit clear bytes
            if(elapsed_ms >= limit)
            {
                bytes=0;
                elapsed_ms = 0;
            } else {
                elapsed_ms += (b_time - last_time);
                bytes += b;
            }

            last_time = b_time;
        }

        public void markStart()
        {
            last_time = new Date().getTime();
        }

    }
}
