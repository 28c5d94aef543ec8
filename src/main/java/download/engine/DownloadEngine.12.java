/*
 * Holds the shared state of a download engine: the engine keeps a handler, a message lock guarding
 * a list of pending messages, an executor, and two atomic slots for a primary and a secondary
 * download thread. Per-download state lives in DownloadState, which owns a lock with its
 * condition, a cancel flag, counters and three ThroughputMeter instances. A DownloadThread
 * receives that state, a listener and a store when it is built. ThroughputMeter adds up bytes and
 * wall-clock time between calls and turns them into a rate, and BlockReason turns integer block
 * codes into readable names.
 */
package download.engine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import app.download.api.ConfigRegistry;
import app.download.api.SegmentedAssetManager;
import app.download.api.VirtuosoEventQueue;
import app.filewatch.MemoryStats;
import app.filewatch.NetworkMonitor;
import app.filewatch.StateSource;
import app.filewatch.WifiResetter;
import app.proxy.backplane.EventFactory;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoEvent;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import javax.net.ssl.SSLSocketFactory;
import net.ralmero.keystore.SslFactories;

public final class DownloadEngine implements DownloadEngine2, EngineStateListener, RejectedExecutionHandler
{
    public final Object messageLock = new Object();
    public StateSource stateSource;
    public Bundle statusExtras = new Bundle();
    /**
     * Both slots start out null, so code that reads them has to allow for no thread having been
     * stored yet.
     */
    public final AtomicReference<DownloadThread> primaryDownloader = new AtomicReference<>(null);
    public final AtomicReference<DownloadThread> secondaryDownloader = new AtomicReference<>(null);
    public Tracker tracker = new Tracker();
    public NetworkMonitor.NetworkStatus networkStatus;
    public static Integer defaultLimit = 3;
    public ExecutorService executor;
    public VirtuosoEngineStatus engineStatus = null;
    public long timestamp = 0L;
    public SslFactories sslFactories = null;
    public final List<Message> pendingMessages = new ArrayList<>();
    public Handler handler;
    public DownloadState downloadState;
    public ConfigRegistry configRegistry;
    public Condition condition;

    public static class ProgressCounter {
        /**
         * Synchronized so that threads adding bytes at the same moment do not lose each other's
         * increments to the running total.
         */
        public synchronized void addBytes(long bytes) {
            this.bytes += bytes;
        }

        public long bytes = 0;
        public int count = 0;
        public boolean completed = false;
    }

    public static class WorkerSlot {
        public DownloadEngine engine;
        public DownloadThread thread;
    }

    public static class ThroughputMeter implements Metric {
        public long elapsedMs = 0;
        public double bytes = 0;
        public long lastTime = 0;
        /**
         * With the default of Long.MAX_VALUE the window never fills, so the meter keeps adding up
         * time and bytes until reset is called.
         */
        public long limit = Long.MAX_VALUE;

        public ThroughputMeter() {
            super();
        }

        public ThroughputMeter(long limitMs) {
            this.limit = limitMs;
        }

        /**
         * Returns 0.0 when less than one whole second has been timed.
         */
        @Override
        public double resetDefaults() {
            // The divisor 1024 * 128 is 131072 bytes, which is 2^20 bits, so the result is in
            // units of 2^20 bits per second. For example, elapsedMs 2500 gives val 2 after integer
            // division, and 262144 bytes gives 262144 / 131072 / 2 = 1.0.
            final long val = elapsedMs / 1000;
            return (val > 0) ? (bytes / (1024.0 * 128.0)) / val : 0.0;
        }

        public void reset() {
            elapsedMs = 0;
            bytes = 0;
        }

        public void markStart() {
            // Call this before the first addBytes. If lastTime is still 0, the first interval
            // would count all the time since the epoch.
            lastTime = new Date().getTime();
        }

        public synchronized void addBytes(long data) {
            final long timestamp = new Date().getTime();
            // Once the window is full, the next call throws away both totals and also drops its
            // own data, which starts a new window. lastTime is still advanced below, so the next
            // interval is measured from this call.
            if (elapsedMs >= limit) {
                elapsedMs = 0;
                bytes = 0;
            } else {
                elapsedMs += (timestamp - lastTime);
                bytes += data;
            }
            lastTime = timestamp;
        }
    }

    public static final class BlockReason {
        public static String blockReasonName(int rsn) {
            // Codes 0 to 9 have names. Any other value, including a negative one, falls through to
            // INVALID_BLOCK.
            switch (rsn) {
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

    public static final class DownloadState {
        public String assetId;
        public Context context;
        public DownloadListener observerHolder;
        public IPrepareURLObserver prepareObserver;

        public SegmentedAssetManager asset;
        public DownloadFlags flags;

        public final ReentrantLock stateLock;
        public final Condition stateChanged;
        public AtomicBoolean cancelled;

        public long startTime;
        public boolean paused = false;
        public int errorCount;
        public double peakSpeed = 0.0;
        public double allowanceUsed = 0.0;
        public double lastRate = 0.0;
        public double maxRate = 0.0;
        public int retryCount = 0;
        public double speedEstimate = 0.0;
        public double allowedCell = 0.0;
        public long lastUpdate;
        public ThroughputMeter stallTimer;
        public ThroughputMeter downloadMeter;
        public ThroughputMeter uploadMeter;

        public DownloadState() {
            super();
            errorCount = 0;
            lastUpdate = 0;

            cancelled = new AtomicBoolean(false);
            stateLock = new ReentrantLock();
            // The condition is bound to stateLock, so a thread must hold that lock before it
            // awaits or signals on stateChanged.
            stateChanged = stateLock.newCondition();
            downloadMeter = new ThroughputMeter();
            uploadMeter = new ThroughputMeter();
            // The stall timer restarts every 15000 ms of timed activity. For example, once
            // elapsedMs reaches 15000, the next addBytes zeroes the totals. The download and
            // upload meters keep the unbounded default.
            stallTimer = new ThroughputMeter(15000L);
        }
    }

    public static class DownloadThread extends Thread {
        public MemoryStats connectivity;

        public IEngVAsset asset;
        public String assetPath;
        public String contentType;

        public final EngineStateListener context;
        public final DownloadState state;
        public final DownloadListener downloadStore;

        public AtomicInteger retryCount = new AtomicInteger();
        public boolean retrying;
        public VirtuosoEventQueue eventSink;
        public DownloadEngine engine;
        public boolean eventsEnabled;
        public Bundle extras;
        public CountDownLatch doneLatch;

        // Set once a file completion is being handled
        public boolean completing = false;

        /**
         * Starts out empty on every new thread.
         */
        public java.util.List<Integer> killCodes = new java.util.ArrayList<Integer>();
        public SslFactories assetStore;

        public SSLSocketFactory sslSocketFactory = null;

        /**
         * Volatile, so a stop request written by another thread is seen by this thread without any
         * locking.
         */
        public volatile boolean stopRequested = false;

        public boolean cancelling = false;

        /**
         * Only the listener, the shared state and the store are fixed here. Every other field
         * keeps its default value (null, false or zero) until it is assigned.
         */
        public DownloadThread(EngineStateListener context, DownloadState state, DownloadListener downloadStore) {
            this.context = context;
            this.state = state;
            this.downloadStore = downloadStore;
        }
    }
}
