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
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class DownloadEngine implements VastAd, EngineStateListener, RejectedExecutionHandler {
    /**
     * Runs engine work on the given looper's thread. MSG_RUN_MAINTENANCE and
     * MSG_RUN_NETWORK_VALIDATE carry a DownloadEngine in msg.obj, and MSG_RUN_DOWNLOAD_ASSET
     * carries a WorkerSlot.
     */
    static public class DownloadHandler extends Handler {
        static final public int MSG_RUN_MAINTENANCE = 1;
        static final public int MSG_RUN_NETWORK_VALIDATE = 2;
        static final public int MSG_RUN_DOWNLOAD_ASSET = 3;

        public boolean quitting = false;

        public boolean isQuitting() { return quitting; }
        /**
         * Only sets a flag. Messages already queued stay queued, and handleMessage drops them when
         * they arrive.
         */
        public void quit() { quitting = true; }

        public DownloadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once quit() has been called, every message is ignored, including those posted before
            // the call.
            if (quitting)
                return;

            // Each case catches its own exceptions, so one failing message does not escape
            // handleMessage into the looper thread.
            switch (msg.what) {
                case MSG_RUN_MAINTENANCE:
                {
                    DownloadEngine downloader = (DownloadEngine) msg.obj;
                    if (downloader != null) {
                        try {
                            runCleanup(downloader);
                        } catch (Exception e) {
                            CnCLogger.Log.error("Exception in state messages at top level", e);
                        }

                    } else {
                        CnCLogger.Log.error("Found NULL DownloaderImpl handling message in iMessageHandler");
                    }
                    break;
                }
                case MSG_RUN_NETWORK_VALIDATE:
                {
                    DownloadEngine downloader = (DownloadEngine) msg.obj;
                    if (downloader != null) {
                        try {
                            // Re-check download permissions unless downloads are already blocked.
                            if (downloader.progress.completed && !downloader.flags.isActive()) {
                                // A result of 0 means downloads are allowed. Any other value is a
                                // block reason code that BlockReason can name.
                                int blockReason = downloader.checkPermissions();
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    CnCLogger.Log.debug("Permission is: [" + blockReason + "] - " + BlockReason.blockReasonName(blockReason));

                                boolean setTimeOut = false;
                                if (blockReason != 0) {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                                        CnCLogger.Log.info("Downloads not permitted: " + blockReason);

                                    // The block reason is kept in flags.retries and count starts
                                    // at 1. Setting active stops later validations from
                                    // re-checking until the flags are cleared.
                                    downloader.flags.retries = blockReason;
                                    downloader.flags.count = 1;
                                    downloader.flags.setActive(true);

                                    setTimeOut = true;
                                }

                                // completed is read again because checkPermissions ran since the
                                // first test. Stopping happens only when nothing blocked
                                // downloads.
                                if (downloader.progress.completed && !setTimeOut) {
                                    downloader.onStop();
                                }
                            }
                        } catch (Exception e) {
                            CnCLogger.Log.error("Exception in check permissions at top level", e);
                        }
                    } else {
                        CnCLogger.Log.error("Found NULL DownlaoderImpl handling message in iHandler");
                    }
                    break;
                }
                case MSG_RUN_DOWNLOAD_ASSET:
                {
                    // A null payload is logged and the message is dropped. It is not an exception.
                    WorkerSlot data = (WorkerSlot) msg.obj;
                    if (data == null) {
                        CnCLogger.Log.error("Found NULL payload handling message in iHandler");
                        break;
                    }

                    DownloadEngine downloader = data.engine;
                    if (downloader != null) {
                        try {
                            DownloadEngine.dispatchMessage(downloader, data.thread);
                        } catch (Exception e) {
                            CnCLogger.Log
                                    .error("Exception while trying to recover downloader from unknown state");
                        }
                    } else {
                        CnCLogger.Log.error("Found NULL DownloaderImpl handling message in iHandler");
                    }

                    break;
                }
                default:
                    CnCLogger.Log.error("c[] Wrong message " + msg.what);
                    break;
            }
        }
    };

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
        public AtomicBoolean cancelled = new AtomicBoolean(false);
        public final ReentrantLock stateLock = new ReentrantLock();

        /**
         * Awaiting or signalling this condition requires holding stateLock.
         */
        public final Condition stateChanged  = stateLock.newCondition();;

        public DownloadState(){
            downloadMeter = new ThroughputMeter();
            uploadMeter   = new ThroughputMeter();
            stallTimer    = new ThroughputMeter(15000L);
        }
    }

    // Resolves a download block reason code to its name.
    public static final class BlockReason {
        /**
         * Codes 0 to 9 map to names. Any other value, negatives included, returns "INVALID_BLOCK"
         * instead of throwing.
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
     * Class used to hold configurable options for the downloader.  Throttle factors passed to
     * setThrottleFactor are clamped to the range 1 to 100.
     */
    public static class DownloadConfig {
        public int mThrottleDownloadFactor = 1;
        public int mThreadPriority = 10;
        public int mThreadSleep = 1;
        public int mDownloadBufferSize = 102400;
        public long mMinimumUpdateInterval = 3000L;
        public int mMinimumUpdateIntervalPercent = 1;
        public int mWorkerLimit = 10;
        public int mMaxWorkerThreads = 5;
        public int mMinWorkerThreads = 2;

        public DownloadConfig(int throttleDownloadFactor)
        {
            // The factor passes through the clamp, which also recomputes the thread, sleep and
            // buffer fields. After construction the field defaults above no longer apply; for
            // example, priority becomes 1.
            setThrottleFactor(throttleDownloadFactor);
        }

        public int getThreadPriority() {
            return this.mThreadPriority;
        }

        public void setMinUpdateIntervalPercent(int value){
            this.setUpdateThresholds(mMinimumUpdateInterval,value);
        }

        public void setMinUpdateInterval(long value){
            this.setUpdateThresholds(value,mMinimumUpdateIntervalPercent);
        }

        /**
         * Both values are stored as given, with no range check and no lock, unlike
         * setThrottleFactor.
         */
        public void setUpdateThresholds(long mis, int update){
            this.mMinimumUpdateInterval = mis;
            this.mMinimumUpdateIntervalPercent = update;
        }


        /**
         * Synchronized so that concurrent callers cannot interleave the dependent fields computed
         * from one factor.
         */
        public synchronized void setThrottleFactor(int throttleDownloadFactor) {
            // Automatically set the throttle factor in bounds
            if (throttleDownloadFactor <= 0)
                throttleDownloadFactor = 1;
            if (throttleDownloadFactor > 100)
                throttleDownloadFactor = 100;

            // Every value derived below uses the clamped factor. For the buffer, a factor of 1
            // gives min(102400 + 1024, 102400) = 102400, 10 gives 10240 + 1024 = 11264, and 100
            // gives 1024 + 1024 = 2048.
            this.mThrottleDownloadFactor = throttleDownloadFactor;

            // Integer division gives 0 for factors below 10, so the floor of 1 applies. The sleep
            // value then grows roughly with the square of the factor: 1 gives 1, 25 gives 2 * 25 =
            // 50, and 100 gives 10 * 100 = 1000.
            int threadDiv = this.mThrottleDownloadFactor / 10;
            threadDiv = Math.max(1, threadDiv); // don't go below 1

            mMaxWorkerThreads = Math.max(1, 5 - (int) (-this.mThrottleDownloadFactor * 0.05f));
            mMinWorkerThreads = Math.max(1, 2 - (int) (-this.mThrottleDownloadFactor * 0.02f));

            // Fixed at 1 whatever the factor is.
            this.mThreadPriority = 1;

            // Determine download buffer size.  It shrinks as the throttle factor grows.
            this.mDownloadBufferSize = Math.min((102400 / this.mThrottleDownloadFactor) + 1024,
                    102400);
            // Computed but not stored.
            Math.min((102400 / this.mThrottleDownloadFactor) + 1024, 65536);

            // Set the sleep value.
            this.mThreadSleep = (threadDiv * this.mThrottleDownloadFactor);

            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                CnCLogger.Log.verbose(DownloadConfig.class.getName(), "Setting Throttle Factor: " + this.toString());
        }

        @Override
        public String toString() {
            return "mThrottleDownloadFactor: " + this.mThrottleDownloadFactor +
                    " mThreadPriority: " + this.mThreadPriority +
                    " mThreadSleep: " + this.mThreadSleep +
                    " mDownloadBufferSize: " + this.mDownloadBufferSize +
                    " mMinimumUpdateInterval: " + this.mMinimumUpdateInterval +
                    " mMinimumUpdateIntervalPercent: " + this.mMinimumUpdateIntervalPercent +
                    " mMaxWorkerThreads: " + this.mMaxWorkerThreads +
                    " mMinWorkerThreads: " + this.mMinWorkerThreads;
        }
    }

    /**
     * Payload for MSG_RUN_DOWNLOAD_ASSET. It pairs the worker thread with the engine that
     * dispatches it.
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
         * Clears all three fields under the same lock as isActive and setActive, so a synchronized
         * reader never sees a partial reset.
         */
        synchronized public void reset() {
            this.active = false;
            this.retries = 0;
            this.count = 0;
        }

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

    public final AtomicReference<DownloaderThread> activeThread = new AtomicReference<>(null);
    public final AtomicReference<DownloaderThread> pendingThread = new AtomicReference<>(null);

    public long timestamp = 0;

    public DownloadState downloadState;
    public DownloadFlags flags = new DownloadFlags();
    public ProgressCounter progress = new ProgressCounter();
}
