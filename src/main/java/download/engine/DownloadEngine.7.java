/*
 * Holds the shared state of a download engine: settings and store handles, a thread pool, locks,
 * listener lists, the active and pending download threads, and several nested holder types.
 * DownloadFlags and ProgressCounter guard their updates with their own monitors. DownloadState
 * bundles per-download meters, counters and a lock with its condition. DownloadThread keeps the
 * collaborators handed to its constructor. BlockReason turns numeric block codes into names for
 * logging. The engine is also the pool's RejectedExecutionHandler and refuses every rejected task
 * by throwing.
 */
package download.engine;

import static com.briridor.virtuososdk.utility.logger.CnCLogger.Log;

import android.content.Context;
import android.os.Bundle;
import android.os.HandlerThread;
import app.download.api.BackplaneSettingsBuilder;
import app.download.api.ClientSettings;
import app.download.api.ConfigRegistry;
import app.download.api.SegmentedAssetManager;
import app.download.api.VirtuosoEventQueue;
import app.download.api.concurrent.CnCThreadPoolExecutor;
import app.offline.core.download.api.concurrent.ExecutorHook;
import app.filewatch.BandwidthMonitor;
import app.filewatch.NetworkMonitor;
import app.offline.core.monitor.NetworkProbe;
import app.filewatch.StateSource;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.CommonUtil.CnCLogLevel;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import javax.net.ssl.SSLSocketFactory;

public final class DownloadEngine implements DownloadEngine2, EngineStateListener, RejectedExecutionHandler
{
    public ExecutorObserver executorObserver;
    public DownloadFlags downloadFlags = new DownloadFlags();
    public DownloadState config2;

    public ConfigRegistry settings;
    public BackplaneSettingsBuilder fileStore;
    public VirtuosoEventQueue dataStore;
    public CnCThreadPoolExecutor downloader;
    public VirtuosoEngineStatus engineStatus = null;
    public SchedulerHandler callback;
    public StateSource batteryDefaults;
    public NetworkMonitor.NetworkStatus networkMonitor;
    public ExecutorService executor;
    /**
     * Pairs an engine with one download thread; both fields start null and are filled by whoever
     * creates the slot.
     */
    public static class WorkerSlot
    {
        public WorkerSlot()
        {
        }

        public DownloadEngine engine;
        public DownloadThread thread;
    }
    public Bundle extras = new Bundle();
    /**
     * Both references start null. AtomicReference lets one thread set or swap the active or
     * pending download thread while others read it, without taking a lock.
     */
    public final AtomicReference<DownloadThread> activeThread = new AtomicReference<DownloadThread>(null);
    public final AtomicReference<DownloadThread> pendingThread = new AtomicReference<DownloadThread>(null);

    public boolean paused = false;
    public long timestamp = 0;
    /**
     * Static and boxed, so a single value is shared by every engine instance in the process.
     */
    public static Integer maxRetries = 3;

    public HandlerThread handlerThread;

    public CnCReentrantLock stateLock;
    public CnCReentrantLock.CnCCondition lockToken;
    public CnCReentrantLock generalLock;

    public List<FragmentSanityChecker> listeners = new ArrayList<FragmentSanityChecker>();
    public List<FragmentSanityChecker> listeners2 = new ArrayList<FragmentSanityChecker>();

    /**
     * The three methods lock on the instance, and active is also volatile, so a read of the field
     * outside the lock still sees the latest write. The retries and count fields are public, so
     * code that touches them directly does not go through the monitor.
     */
    public static class DownloadFlags
    {
        /**
         * Clears all three fields in one monitor hold, so a synchronized caller sees them either
         * all before or all after the reset.
         */
        public synchronized void reset()
        {
            active = false;
            retries = 0;
            count = 0;
        }
        public synchronized boolean isActive()
        {
            return active;
        }
        public synchronized void setActive(boolean build)
        {
            active = build;
        }
        public volatile boolean active = false;
        public int retries = 0;
        public int count = 0;
    }

    /**
     * Download progress object for the current file being downloaded.
     */
    public static class ProgressCounter
    {
        public ProgressCounter()
        {
        }

        /**
         * Adding to a long is a read-modify-write, so the monitor keeps concurrent additions from
         * being lost. For example, two threads adding 100 and 200 to 0 leave bytes at 300.
         */
        public synchronized void addBytes(long byteIncrement)
        {
            bytes += byteIncrement;

        }
        public boolean completed = false;
        public long bytes = 0;
        public int count = 0;
    }

    /**
     * Per-download state shared between the engine and a download thread. Only the fields set in
     * the constructor start with non-default objects.
     */
    public static final class DownloadState
    {
        public DownloadState()
        {
            cancelled = new AtomicBoolean(false);
            stateLock = new ReentrantLock();
            // The condition is bound to stateLock, so a thread must hold that lock before it calls
            // await or signal on it. Otherwise the call throws IllegalMonitorStateException.
            stateChanged = stateLock.newCondition();
            downloadMeter = new ThroughputMeter();
            uploadMeter = new ThroughputMeter();
            stallTimer = new ThroughputMeter(15000);
            errorCount = 0;
            lastUpdate = 0L;
        }
        public SegmentedAssetManager asset;
        public int retryCount = 0;
        public double speedEstimate = 0.0;
        public double allowedCell = 0.0;
        public double peakSpeed = 0.0;
        public double lastRate = 0.0;
        public double maxRate = 0.0;
        public double allowanceUsed = 0.0;
        public int errorCount = 0;
        public long lastUpdate = 0;
        /**
         * Atomic so that one thread can flag cancellation and the download thread can see it
         * without taking stateLock.
         */
        public AtomicBoolean cancelled;
        public final ReentrantLock stateLock;
        public final Condition stateChanged;
        public ThroughputMeter downloadMeter;
        public ThroughputMeter uploadMeter;
        public long startTime;
        public ThroughputMeter stallTimer;
        public boolean paused = false;
        public String assetId;
        public IPrepareURLObserver prepareObserver;
        public DownloadListener flags;
        public DownloadConfig observerHolder;
        public Context context;
    }

    public static final class BlockReason
    {
        /**
         * Codes 0 through 9 map to fixed names. Any other value, including negatives, returns
         * INVALID_BLOCK. For example, 4 gives DOWNLOAD_BLOCKED_STORAGE and 12 gives INVALID_BLOCK.
         */
        public static String blockReasonName(int reason)
        {
            switch (reason)
            {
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

    public static class DownloadThread extends Thread
    {
        /**
         * Stores references to the objects passed in, not copies. Any change the caller later
         * makes to the flags, progress counter or bundle is therefore seen by this thread, and the
         * reverse.
         */
        public DownloadThread(DownloadState state, EngineStateListener context, DownloadListener downloadStore, ProgressCounter stats, DownloadFlags control, BackplaneSettingsBuilder downloadRequest, Bundle requestBundle)
        {
            // The no-argument Thread constructor gives the thread a generated default name and no
            // Runnable target.
            super();
            this.state = state;
            this.context = context;
            this.downloadStore = downloadStore;
            this.stats = stats;
            this.control = control;
            this.downloadRequest = downloadRequest;
            this.requestBundle = requestBundle;
        }
        /**
         * Both counters start at zero and can be incremented from other threads without locking.
         */
        public AtomicInteger attemptCount = new AtomicInteger();

        public boolean completing = false;

        public String assetPath;
        public final DownloadListener downloadStore;
        public Integer abortCode = null;
        public long lastActionTime = 0;
        public AtomicInteger retryCount = new AtomicInteger();
        public String contentType;
        public boolean aborted = false;
        public boolean eventsEnabled;
        public boolean retrying;
        public SSLSocketFactory sslSocketFactory = null;
        public boolean cancelling = false;
        public final BackplaneSettingsBuilder downloadRequest;
        public final DownloadFlags control;
        public final ProgressCounter stats;
        public DownloadEngine engine;
        /**
         * Starts null; it must be assigned before anything waits on it or counts it down.
         */
        public CountDownLatch doneLatch;
        public ClientSettings downloadHeaders;
        public final Bundle requestBundle;
        public IEngVAsset asset;
        public final EngineStateListener context;
        public final DownloadState state;
    }

    /**
     * Throws for every rejected task, so the caller's execute or submit call fails with this
     * exception. The message includes the toString of both the task and the executor.
     */
    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
    {
        throw new RejectedExecutionException("Task " + r + " rejected from " + executor);
    }

}
