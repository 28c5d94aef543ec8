/*
 * Declares the download engine's shared state and its nested holder types: mostly public mutable
 * fields, a flag set guarded by its own monitor, and a lookup that turns a numeric block code into
 * a constant name. The engine implements three callback interfaces, one of them the executor's
 * RejectedExecutionHandler, so the engine itself can be passed to a thread pool as its rejection
 * handler. Each field here is public, so any thread or class can read and write it directly.
 * Thread safety therefore depends on the atomic types, volatile fields, locks and monitors
 * declared alongside the plain fields.
 */
package download.engine;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoEvent;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import common.mime.MimeTypeUtil;
import app.backplane.store.FileSegmentTypes;
import app.proxy.backplane.EventFactory;
import download.media.segments.AssetStore;
import app.download.api.ClientSettings;
import app.download.api.ConfigRegistry;
import download.media.segments.EventQueue;
import app.download.api.SegmentIterator;
import app.download.api.SegmentRecord;
import app.download.api.SegmentedAssetManager;
import download.settings.EngineSettings;
import app.filewatch.MemoryStats;
import download.settings.SettingsManager;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import javax.net.ssl.SSLSocketFactory;
import net.monitor.ConnectionUtil;
import tracking.client.ServiceClient;

public final class DownloadEngine implements
    IQueueWatcher,
    EngineStateListener,
    RejectedExecutionHandler {
    /**
     * An AtomicBoolean lets one thread request an abort and another see it without taking a lock;
     * abortCode is a boxed Integer, so it stays null until a code is assigned.
     */
    public AtomicBoolean abortRequested = new AtomicBoolean(false);
    public Integer abortCode = null;
    public ServiceClient client = null;
    public boolean enabled = false;
    public long lastTimestamp = 0L;
    public List<PendingItem> pendingItems = new ArrayList<>();
    public SettingsManager.Listener settingsListener;
    public CnCReentrantLock.CnCCondition lockHolder;
    public Condition lockCondition;
    public ExecutorService executor;
    public VirtuosoEngineStatus engineStatus = null;
    /**
     * Starts empty; the AtomicReference lets callers swap or clear the current thread atomically,
     * for example with compareAndSet, without synchronizing on lock.
     */
    public final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);
    /**
     * A final plain Object serves only as a monitor, and being final guarantees every synchronized
     * block uses the same instance.
     */
    public final Object lock = new Object();
    public Bundle extras = null;
    public DownloadFlags flags = new DownloadFlags();
    public ProgressCounter progress = new ProgressCounter();
    public Handler handler;
    public AssetStore assetStore;
    public CnCReentrantLock engineLock;

    /**
     * A mutable pairing of an engine and a thread; after the no-argument constructor both
     * references are null until assigned.
     */
    public static class WorkerSlot {
        public DownloadEngine engine;
        public DownloadThread thread;

        public WorkerSlot() {}
    }

    public static final class DownloadState {
        public Context context;
        public String assetId;
        public SegmentedAssetManager asset;
        public DownloadListener flags;
        public IPrepareURLObserver prepareObserver;
        public DownloadConfig observerHolder;
        public long startTime;
        public boolean paused = false;
        public int retryCount = 0;
        public double speedEstimate = 0.0;
        public double allowedCell = 0.0;
        public double peakSpeed = 0.0;
        public double lastRate = 0.0;
        public double maxRate = 0.0;
        public double allowanceUsed = 0.0;
        public int errorCount = 0;
        public long lastUpdate = 0L;
        public AtomicBoolean cancelled = new AtomicBoolean(false);
        /**
         * stateChanged is created from stateLock, so any await or signal on it must happen while
         * stateLock is held, or the call throws IllegalMonitorStateException.
         */
        public final ReentrantLock stateLock = new ReentrantLock();
        public final Condition stateChanged = stateLock.newCondition();
        public ThroughputMeter downloadMeter = new ThroughputMeter();
        public ThroughputMeter uploadMeter = new ThroughputMeter();
        /**
         * Unlike the two meters above, which use the default constructor, this meter is built with
         * an explicit argument.
         */
        public ThroughputMeter stallTimer = new ThroughputMeter(15000L);
    }

    /**
     * active is volatile and also read and written through synchronized methods; retries and count
     * are plain ints, so only reset changes them under the instance monitor, and direct field
     * writes bypass it.
     */
    public static class DownloadFlags {
        public volatile boolean active = false;

        public int retries = 0;
        public int count = 0;

        /**
         * Clears all three fields in one synchronized block, so a concurrent isActive or setActive
         * call sees either the state before the reset or the state after it, never a mix.
         */
        public synchronized void reset() {
            active = false;
            retries = 0;
            count = 0;
        }

        public synchronized boolean isActive() {
            return active;
        }

        public synchronized void setActive(boolean isActive) {
            active = isActive;
        }
    }

    // Reasons a download may be blocked from proceeding.
    public static final class BlockReason {
        /**
         * Only codes 0 through 9 have names; anything else, such as -1 or 10, falls to the default
         * and returns "INVALID_BLOCK". For example, blockReasonName(4) returns
         * "DOWNLOAD_BLOCKED_STORAGE".
         */
        public static String blockReasonName(int block) {
            switch (block) {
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

    /**
     * A Thread subclass that carries per-download state; the final fields keep their references
     * once the thread is built, while the remaining public fields can be changed at any time by
     * any holder.
     */
    public static class DownloadThread extends Thread {
        public String contentType;
        public boolean retrying;
        public AtomicInteger attemptCount = new AtomicInteger();
        public boolean completing = false;
        public List<Integer> killCodes = new ArrayList<>();
        public long lastActionTime = 0L;
        public AtomicInteger retryCount = new AtomicInteger();
        /**
         * A final monitor dedicated to kill handling, separate from the engine's lock, so
         * synchronizing on it does not block holders of the engine monitor.
         */
        public final Object killLock = new Object();
        public boolean aborted = false;
        public SSLSocketFactory sslSocketFactory = null;
        /**
         * volatile makes a stop request written by another thread visible to this thread's next
         * read of the field without further locking.
         */
        public volatile boolean stopRequested = false;
        public boolean cancelling = false;
        public boolean eventsEnabled;
        /**
         * Null until assigned; a caller that waits on it before it is set gets a
         * NullPointerException rather than blocking.
         */
        public CountDownLatch doneLatch;
        public DownloadEngine engine;
        public final DownloadState state;
        public final DownloadListener downloadStore;
        public final ProgressCounter stats;
        public Bundle extras;
        public ConfigRegistry connectionInfo;
        public ClientSettings downloadHeaders;
        public final Bundle requestBundle;
        public EventQueue eventSink;
        public IEngVAsset asset;
        public MemoryStats connectivity;
        public AtomicBoolean flagAtomic;
        public String assetPath;
    }
}
