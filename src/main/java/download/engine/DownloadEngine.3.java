/*
 * Holds the shared state of a download engine: executors, locks and conditions, a message handler,
 * status snapshots and two request lists, plus small nested holder types. DownloadFlags keeps an
 * active flag and two counters behind the object's own monitor. DownloadState groups the context,
 * asset, observers, rate figures, meters and cancellation flag of one download, with its own lock
 * and condition. BlockReason turns a numeric block status into a readable constant name and gives
 * a fallback name for unknown codes.
 */
package download.engine;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import app.media.offline.manager.backend.AssetStore;
import app.media.offline.manager.backend.EngineSettings;
import app.media.offline.manager.backend.FileStore;
import app.download.api.SegmentRecord;
import app.download.api.SegmentedAssetManager;
import app.download.api.concurrent.CnCThreadPoolExecutor;
import app.download.api.concurrent.NamedThreadFactory;
import app.download.api.concurrent.PrioritizedTask;
import app.media.offline.manager.backend.concurrent.UpdateThreadPool;
import app.media.offline.platform.PlatformService;
import app.media.offline.util.ExpiryUtil;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.exceptions.UnhandledDownloadException;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Because it implements RejectedExecutionHandler, an instance can be passed to a thread pool and
 * receives the tasks that pool refuses.
 */
public final class DownloadEngine implements EngineStateListener, VastAd, RejectedExecutionHandler  {
    public Bundle engineExtras = new Bundle();
    public Bundle lastStatusExtras = null;
    public long lastStatusTime = 0L;
    public PlatformService.Handle platformService;
    public CnCReentrantLock connectPermit;
    public Condition connectLock;

    public ExecutorService downloadExecutor;
    public CnCThreadPoolExecutor downloader;
    public ExecutorService executor;
    public SchedulerHandler callback;
    public VirtuosoEngineStatus engineStatus = null;

    /**
     * AtomicReference lets a thread be published, swapped or cleared atomically, for example with
     * getAndSet or compareAndSet, without holding lock. Both references start empty.
     */
    public final AtomicReference<DownloadThread> activeThread = new AtomicReference<DownloadThread>(null);
    public final AtomicReference<DownloadThread> pendingThread = new AtomicReference<DownloadThread>(null);
    /**
     * A plain object with no state of its own, suitable as a synchronized monitor.
     */
    public final Object lock = new Object();
    public List<QueuedRequest> listeners = new ArrayList<>();
    public List<QueuedRequest> listeners2 = new ArrayList<>();
    public Handler handler;
    public DownloadState config2;
    public StorageMonitor storageMonitor;
    public EngineSettings settings;
    public FileStore fileStore;
    public OrderedBlockingDeque<PrioritizedTask> messageQueue;
    public CnCReentrantLock stateLock;
    public CnCReentrantLock.CnCCondition lockToken;

    /**
     * Pairs an engine with a thread in public fields. The no-arg constructor leaves both null
     * until they are assigned.
     */
    public static class WorkerSlot {
        public DownloadEngine engine;
        public DownloadThread thread;

        public WorkerSlot() {}
    }

    /**
     * active is volatile, so a read outside the monitor still sees the latest write. retries and
     * count are guarded only when they are changed through reset.
     */
    public static class DownloadFlags {
        public volatile boolean active = false;
        public int retries = 0;
        public int count = 0;

        /**
         * Clears all three fields inside one synchronized block. Another synchronized caller
         * therefore never sees a half-done reset, such as active false while retries is still 3.
         */
        public synchronized void reset() {
            active = false;
            retries = 0;
            count = 0;
        }

        public synchronized boolean isActive()          {
            return active;                                  }
        public synchronized void setActive(boolean a)   {
            active = a;                                     }
    }

    /**
     * A mutable per-download record. Its numeric fields start at zero, and paused and cancelled
     * start false.
     */
    public static final class DownloadState {
        public Context context;
        public String assetId;
        public SegmentedAssetManager asset;
        public DownloadListener flags;
        public IPrepareURLObserver prepareObserver;
        public DownloadConfig observerHolder;
        public long startTime;
        public boolean paused = false;
        public int errorCount = 0;
        public double speedEstimate = 0.0;
        public double allowedCell = 0.0;
        public double peakSpeed = 0.0;
        public double lastRate = 0.0;
        public double maxRate = 0.0;
        public double allowanceUsed = 0.0;
        public int retryCount = 0;
        public long lastUpdate = 0L;
        /**
         * An AtomicBoolean, so one thread can set cancellation and another can read it without
         * taking stateLock.
         */
        public AtomicBoolean cancelled = new AtomicBoolean(false);
        /**
         * stateChanged is created from this lock, so any await or signal on it must happen while
         * stateLock is held, or it throws IllegalMonitorStateException.
         */
        public final ReentrantLock stateLock = new ReentrantLock();
        public final Condition stateChanged = stateLock.newCondition();
        public ThroughputMeter downloadMeter = new ThroughputMeter();
        public ThroughputMeter uploadMeter = new ThroughputMeter();
        public ThroughputMeter stallTimer = new ThroughputMeter(15000L);
    }

    public static final class BlockReason {

    /**
     * Maps codes 0 to 9 to fixed names, so 4 gives DOWNLOAD_BLOCKED_STORAGE and 0 gives
     * DOWNLOAD_ALLOWED. Any other value, negative or 10 and above, falls to the default and gives
     * INVALID_BLOCK, so the result is never null.
     */
    public static String blockReasonName(int status) {
    switch(status) {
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
