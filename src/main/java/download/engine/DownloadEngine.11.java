/*
 * Holds the shared state of a download engine: locks and conditions, lists of queued and running
 * items, monitors and settings, a handler thread, and atomic slots for an active and a pending
 * download thread. Nested types supply the parts: BlockReason turns a numeric block code into a
 * printable name, ThroughputMeter sums bytes against elapsed wall-clock time to give a rate,
 * DownloadState carries one asset's progress, retry and cancellation data with its own lock, and
 * DownloadThread bundles what one worker thread uses. Most fields are public and mutable, so the
 * locks and atomics declared here are what callers use to coordinate access.
 */
package download.engine;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;

import app.download.api.BackplaneSettingsBuilder;
import app.download.api.ClientSettings;
import app.download.api.ConfigRegistry;
import app.download.api.SegmentRecord;
import app.download.api.SegmentedAssetManager;
import app.download.api.VirtuosoEventQueue;
import app.backplane.PermissionStartRequest;
import app.filewatch.BandwidthMonitor;
import app.filewatch.MemoryStats;
import app.filewatch.NetworkMonitor;
import app.filewatch.StateSource;
import app.backplane.store.DendColumns;
import app.proxy.backplane.EventFactory;
import net.ralmero.keystore.SslFactories;
import app.net.http.trace.ConnectionMonitor;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class DownloadEngine implements DownloadEngine2, EngineStateListener, RejectedExecutionHandler
{
    public SslFactories assetStore;
    public CnCReentrantLock engineLock;
    public Bundle stateBundle = new Bundle();
    public List<PendingItem> queuedItems = new ArrayList<>();
    public long lastUpdateTime = 0L;
    public EngineCallback engineCallback;
    public List<PendingItem> runningItems = new ArrayList<>();
    public CnCReentrantLock.CnCCondition engineLockHandle;
    public CnCReentrantLock waitLock;
    public Condition waitCondition;
    /**
     * Static and not final, so every engine instance shares this one value and any code can
     * reassign it.
     */
    public static Integer maxRetries = 3;

    public DownloadState config2;
    public StateSource batteryDefaults;
    public NetworkMonitor.NetworkStatus networkMonitor;
    public EngineMonitor storageMonitor;
    public ConfigRegistry settings;
    public BackplaneSettingsBuilder fileStore;
    public VirtuosoEventQueue dataStore;

    // Thread execution state
    public final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);
    /**
     * Kept in an AtomicReference like activeThread, so other threads see a new value without
     * taking lock, and compareAndSet can claim the slot in one step.
     */
    public final AtomicReference<DownloadThread> pendingThread = new AtomicReference<>(null);

    public final Object lock = new Object();

    public DownloadFlags flags = new DownloadFlags();

    public SslFactories keyStore = null;

    public ExecutorService executor;

    public VirtuosoEngineStatus engineStatus = null;

    /**
     * The reference is final, so the list object is never replaced; only its contents change.
     */
    public final List<Message> pendingMessages = new ArrayList<>();
    public boolean started = false;
    public long lastCheckTime = 0L;
    public HandlerThread handlerThread;
    public Handler handler;

    /**
     * Pairs an engine with one of its threads; the constructor sets nothing, so the caller fills
     * both fields.
     */
    public static class WorkerSlot {
        public DownloadEngine engine;
        public DownloadThread thread;

        public WorkerSlot() {}
    }

    public static final class BlockReason {
        /**
         * Codes 0 through 9 each map to one name, for example 3 gives DOWNLOAD_BLOCKED_HEADROOM,
         * and any other value, including negatives, falls to INVALID_BLOCK.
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

    public static class ThroughputMeter implements Metric {
        public double bytes = 0;
        public long lastTime = 0;
        public long elapsedMs = 0;
        /**
         * Long.MAX_VALUE means the default constructor's meter never starts over on its own; only
         * the limited constructor sets a real window.
         */
        public long limit = Long.MAX_VALUE;

        public ThroughputMeter() {}

        public ThroughputMeter(long limit) {
            this.limit = limit;
        }

        @Override
        public double resetDefaults() {
            // Elapsed time is cut to whole seconds, so under 1000 ms yields 0 and the method
            // returns 0. Example: 2,621,440 bytes over 10,000 ms gives 2,621,440 / 1024 = 2560, /
            // 128 = 20, / 10 = 2.0.
            long time = this.elapsedMs / 1000;
            if (time > 0) {
                return ((this.bytes / 1024) / 128) / time;
            } else {
                return 0;
            }
        }

        /**
         * Leaves lastTime as it is, so the next addBytes still counts the gap since the last
         * timestamp unless markStart runs first.
         */
        public void reset() {
            elapsedMs = 0;
            bytes = 0;
        }

        /**
         * When the window is already full, this call zeroes the totals and drops its own size
         * instead of counting it; with a 15000 ms limit, the first call after elapsedMs reaches
         * 15000 starts a fresh window at zero bytes.
         */
        public synchronized void addBytes(long size) {
            long time = new Date().getTime();
            // once the window limit is reached the measurement starts over
            if (elapsedMs >= limit) {
                bytes = 0;
                elapsedMs = 0;
            } else {
                // Needs markStart before the first call: otherwise lastTime is still 0 and the
                // first delta is the whole current epoch time in milliseconds.
                elapsedMs += (time - lastTime);
                bytes += size;
            }
            lastTime = time;
        }

        /**
         * Sets the reference point for the next addBytes delta; calling it after reset gives a
         * clean start.
         */
        public void markStart() {
            lastTime = new Date().getTime();
        }
    }

    public static final class DownloadState {
        public Context context;
        public String assetId;

        public SegmentedAssetManager asset;
        public DownloadListener observer;
        public IPrepareURLObserver prepareObserver;
        public DownloadConfig observerHolder;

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

        /**
         * Atomic, so a cancel flag can be set or read from any thread without holding stateLock.
         */
        public AtomicBoolean cancelled = new AtomicBoolean(false);
        public final ReentrantLock stateLock = new ReentrantLock();
        /**
         * Bound to stateLock, so await and signal on it must run while stateLock is held.
         */
        public final Condition stateChanged = stateLock.newCondition();

        public ThroughputMeter downloadMeter = new ThroughputMeter();
        public ThroughputMeter uploadMeter = new ThroughputMeter();
        /**
         * The only meter here with a window: its totals start over once 15000 ms of elapsed time
         * has built up, while the two meters above keep growing until reset is called.
         */
        public ThroughputMeter stallTimer = new ThroughputMeter(15000);
    }

    public static class DownloadThread extends Thread {
        public BackplaneSettingsBuilder downloadRequest;
        public ClientSettings downloadHeaders;
        public Bundle requestBundle;
        public Bundle extras;
        public DownloadFlags control;
        public DownloadListener downloadStore;
        public EngineStateListener context;

        public DownloadUpdateListener stats;
        public DownloadState state;
        public DownloadEngine engine;
        public VirtuosoEventQueue eventSink;
        public IEngVAsset asset;
        public MemoryStats connectivity;
        public String assetPath;
        public boolean eventsEnabled;

        public CountDownLatch doneLatch;

        public AtomicInteger attemptCount = new AtomicInteger();
        public AtomicBoolean abortRequested = new AtomicBoolean(false);
        public boolean completing = false;
        /**
         * Boxed, so null stays distinct from a code of 0.
         */
        public Integer abortCode = null;
        public List<Integer> killCodes = new ArrayList<>();
        public long lastActionTime = 0;
        public String contentType;
        public AtomicInteger retryCount = new AtomicInteger();
        /**
         * A separate monitor object, which lets code lock around killCodes and the abort fields
         * without locking on the thread itself.
         */
        public final Object killLock = new Object();

        public SSLSocketFactory sslSocketFactory = null;
        /**
         * Volatile, so a stop request written by another thread becomes visible to this thread
         * without any lock.
         */
        public volatile boolean stopRequested = false;
        public boolean cancelling = false;
        public boolean retrying;
    }
}
