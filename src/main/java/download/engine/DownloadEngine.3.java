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
 * The engine is also the rejection handler for the update pool, installed in initExecutors.
 */
public final class DownloadEngine implements EngineStateListener, VastAd, RejectedExecutionHandler  {

    public ExecutorService downloadExecutor;
    public CnCThreadPoolExecutor downloader;
    public ExecutorService executor;
    public SchedulerHandler callback;
    public VirtuosoEngineStatus engineStatus = null;
    public Bundle engineExtras = new Bundle();


    /**
     * At most one download thread is registered at a time; requestDownload uses compareAndSet on
     * this reference.
     */
    public final AtomicReference<DownloadThread> activeThread = new AtomicReference<DownloadThread>(null);
    public final AtomicReference<DownloadThread> pendingThread = new AtomicReference<DownloadThread>(null);

    public boolean started = false;
    public long assetExpiry = 0L;
    public final Object lock = new Object();
    public List<QueuedRequest> listeners = new ArrayList<>();
    public List<QueuedRequest> listeners2 = new ArrayList<>();
    public Bundle lastStatusExtras = null;
    public long lastStatusTime = 0L;
    public Handler handler;
    public DownloadState config2;
    public StorageMonitor storageMonitor;
    public EngineSettings settings;
    public FileStore fileStore;
    public AssetStore assetStore;
    public PlatformService.Handle platformService;
    public OrderedBlockingDeque<PrioritizedTask> messageQueue;
    public CnCReentrantLock stateLock;
    public CnCReentrantLock.CnCCondition lockToken;
    public CnCReentrantLock connectPermit;
    public Condition connectLock;


    public static class WorkerSlot {
        public DownloadEngine engine;
        public DownloadThread thread;

        public WorkerSlot() {}
    }


    /**
     * active is volatile and also read and written under the monitor; retries and count are only
     * reset under it.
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

        public synchronized boolean isActive()          {
            return active;                                  }
        public synchronized void setActive(boolean a)   {
            active = a;                                     }
    }


    /**
     * The storage fields are read and written under stateLock. speedEstimate holds the allowed
     * storage, peakSpeed the current usage, and lastRate the sizes reserved since the last reset.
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
        public AtomicBoolean cancelled = new AtomicBoolean(false);
        public final ReentrantLock stateLock = new ReentrantLock();
        public final Condition stateChanged = stateLock.newCondition();
        public ThroughputMeter downloadMeter = new ThroughputMeter();
        public ThroughputMeter uploadMeter = new ThroughputMeter();
        public ThroughputMeter stallTimer = new ThroughputMeter(15000L);
    }


    public static final class BlockReason {


    /**
     * Codes 0 to 9 map to names; any other value gives INVALID_BLOCK.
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


    /**
     * Returns true only when a new download thread was started; every refusal or restart returns
     * false.
     */
    public final boolean requestDownload() {
        CnCLogger logger = CnCLogger.Log;
        CommonUtil.CnCLogLevel level = CommonUtil.CnCLogLevel.DEBUG;
        if (logger.shouldLog(level)) {
            logger.debug("requestDownload+");
        }
        // A flush in progress refuses new downloads.
        if (config2.paused) {
            if (logger.shouldLog(level)) {
                logger.debug("requestDownload- flush in progress: will wait..");
            }
            return false;
        }
        // Downloading is refused only when both fileStore checks fail.
        if (!fileStore.isDownloadEnabled() && !fileStore.isDownloadPermitted()) {
            if (logger.shouldLog(level)) {
                logger.debug("requestDownload- device is not download enabled.");
            }
            return false;
        }
        // Any request made while a thread is registered forces a restart and returns false. A live
        // thread is killed with code 15 and a retry is scheduled, while a dead one is cleared and
        // message 1 is posted again.
        DownloadThread current = activeThread.get();
        if (current != null) {
            logger.error("requestDownload- Download Request while current download in progress. Forcing restart!!");
            boolean alive = current.isAlive();
            boolean logEnabled = logger.shouldLog(level);
            if (alive) {
                if (logEnabled) {
                    logger.debug("requestDownload- thread still appears to be alive");
                }
                onError();
                current.kill(15, this);
                scheduleRetry(this, current);
            } else {
                if (logEnabled) {
                    logger.debug("requestDownload- thread dead, resetting state");
                }
                onError();
                // Clears whatever thread is stored at this moment, not necessarily the one read
                // above.
                activeThread.compareAndSet(activeThread.get(), null);
                onPause();
            }
            return false;
        }
        double cellUsage = storageMonitor.getCellUsage(this);
        double storageUsage = storageMonitor.getProgress(this);
        if (logger.shouldLog(level)) {
            logger.debug("c[ " + config2.assetId + "] New Storage Settings received store_usage[ "
                    + String.format(Locale.US, "%1$,.2f", storageUsage) + " ] cell_usage[ "
                    + String.format(Locale.US, "%1$,.2f", cellUsage) + " ]");
        }
        if (engineStatus.getState() == 4) {
            int reason = getBlockReason();
            // a cell or storage block is lifted once the matching allowance is positive again
            boolean unblocked = reason == 0 || (reason == 1 ? cellUsage > 0.0 : reason == 4 && storageUsage > 0.0);
            if (!unblocked) {
                if (logger.shouldLog(level)) {
                    logger.debug("requestDownload- still blocked " + reason);
                }
                return false;
            }
        }
        // While status is 6, a fileStore port of 4 keeps downloads blocked. Otherwise the
        // permission code must be 0 before continuing.
        if (engineStatus.getState() == 6) {
            if (fileStore.getPort() == 4) {
                if (logger.shouldLog(level)) {
                    logger.debug("requestDownload- still blocked shutdown");
                }
                return false;
            }
            Common.LicenseState permission = new CommonUtil.LicenseValidator().validateLicense().getReporter();
            if (permission.getResultCode() != 0) {
                if (logger.shouldLog(level)) {
                    logger.debug("requestDownload- still blocked " + permission);
                }
                return false;
            }
        }
        Bundle next = storageMonitor.getNextDownload(this);
        if (next != null) {
            DownloadState state = config2;
            // observerHolder is created once per state. The progress interval and percent from
            // each bundle are applied to it every time.
            if (state.observerHolder == null) {
                state.observerHolder = new DownloadConfig(getAllowedUsage(state.context, state.assetId));
            }
            if (next.containsKey("virtuososdk.progressupdate.onMillisecond")) {
                config2.observerHolder.setProgressMillis(next.getLong("virtuososdk.progressupdate.onMillisecond"));
            }
            if (next.containsKey("virtuososdk.progressupdate.onPercent")) {
                config2.observerHolder.setProgressPercent(next.getInt("virtuososdk.progressupdate.onPercent"));
            }
            Parcelable parcelable = next.getParcelable("download_file_data");
            if (parcelable != null) {
                // Per-download storage bookkeeping restarts here, so checkStorageAvailable
                // measures its 30 s window and its reservations from this start.
                config2.speedEstimate = storageUsage;
                config2.startTime = System.nanoTime();
                config2.allowedCell = cellUsage;
                config2.peakSpeed = 0.0;
                config2.maxRate = 0.0;
                config2.lastRate = 0.0;
                config2.allowanceUsed = 0.0;
                config2.errorCount = storageMonitor.getErrorCount();
                config2.cancelled.set(false);
                IEngVAsset asset = (IEngVAsset) parcelable;
                if (logger.shouldLog(level)) {
                    logger.debug("c[ " + config2.assetId + "] Creating download thread for " + asset.getUniqueKey());
                }
                // The check at the top cannot stop another caller from registering a thread in
                // between, so a lost race throws instead of running two download threads.
                if (!activeThread.compareAndSet(null, new DownloadThread(asset, this, config2))) {
                    throw new UnhandledDownloadException("Download thread is still active");
                }
                // The status is set before the thread starts, so the thread never runs while the
                // old status still stands.
                setStatus(0);
                assetExpiry = Long.MAX_VALUE;
                assetExpiry = ExpiryUtil.calculateExpiry(asset.getDownloadedBytes(), asset.getTotalBytes(), asset.getSizeBytes(), asset.getExpiryTime(), asset.getStartTime());
                activeThread.get().setPriority(config2.observerHolder.getThreadPriority());
                activeThread.get().start();
                if (logger.shouldLog(level)) {
                    logger.debug("requestDownload-");
                }
                return true;
            }
            // When no file is given, the bundle keys choose the status. Max-erred items with mda,
            // mad or mac give status 4, erred-only gives 5, and blocked FP items give 4 only while
            // a block reason is non-zero. Any other case leaves the status alone.
            if (next.containsKey("JUST_MAX_ERRED_ITEMS_WITH_MDA")) {
                if (logger.shouldLog(level)) {
                    logger.debug("c[" + config2.assetId + "] no file provided as queue only has erred and mda items.");
                }
                setStatus(4);
            } else if (next.containsKey("JUST_MAX_ERRED_ITEMS_WITH_MAD")) {
                if (logger.shouldLog(level)) {
                    logger.debug("c[" + config2.assetId + "] no file provided as queue only has erred and mad items.");
                }
                setStatus(4);
            } else if (next.containsKey("JUST_MAX_ERRED_ITEMS_WITH_MAC")) {
                if (logger.shouldLog(level)) {
                    logger.debug("c[" + config2.assetId + "] no file provided as queue only has erred and mac items.");
                }
                setStatus(4);
            } else if (!next.containsKey("JUST_BLOCKED_FP_ITEMS")) {
                if (next.containsKey("JUST_MAX_ERRED_ITEMS")) {
                    if (logger.shouldLog(level)) {
                        logger.debug("c[" + config2.assetId + "] no file provided as queue only has erred items.");
                    }
                    setStatus(5);
                } else if (logger.shouldLog(level)) {
                    logger.debug("c[" + config2.assetId + "] no file provided.");
                }
            } else {
                if (logger.shouldLog(level)) {
                    logger.debug("c[" + config2.assetId + "] no file provided as queue only has blocked FP items.");
                }
                if (getBlockReason() != 0) {
                    if (logger.shouldLog(level)) {
                        logger.debug("c[" + config2.assetId
                                + "] FP items blocked due to environmental conditions. Marking download blocked.");
                    }
                    setStatus(4);
                }
            }
        }
        if (logger.shouldLog(level)) {
            logger.debug("requestDownload-");
        }
        return false;
    }


    @Override
    public String getUserAgent() {
        return config2.assetId;
    }


    /**
     * Runs at most once, while downloadExecutor is null. The download pool has a fixed size of max
     * threads, and tasks the update pool rejects are passed to this engine.
     */
    public final void initExecutors() {
        if(downloadExecutor == null) {
            DownloadSpec spec = DownloadSpec.getDefault();
            int max = spec.getDownloadThreads(settings);
            CnCLogger log = CnCLogger.Log;
            if(log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                log.debug("Starting up downloader with params: %s, and max download threads: %d", spec.toString(), max);
            }
            this.downloadExecutor = new CnCThreadPoolExecutor(max, max, new NamedThreadFactory("downld"));
            CnCThreadPoolExecutor pool = new UpdateThreadPool(
                    spec.getUpdateThreads(),
                    spec.getUpdateThreads(), new NamedThreadFactory("upd", 6),
                    messageQueue
            );
            this.downloader = pool;
            // The callback and the update pool share messageQueue, lockToken and the listener
            // lists.
            callback = new SchedulerHandler(stateLock, listeners, listeners2, lockToken, pool, messageQueue);
            pool.setListener(callback);
            this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("rej", 5));
            downloader.setRejectedExecutionHandler(this);
        }


    }


    /**
     * Setting cancelled first means only the first caller waits, and any later caller gets false
     * at once. The wait is capped at 10 s in 100 ms slices, and interrupts are swallowed so the
     * loop keeps going until that deadline.
     */
    public boolean waitForFlush() {
        final boolean result;

        if(config2.cancelled.getAndSet(true)) {
            return false;
        }
        config2.stateLock.lock();
        try {
            final long timeout = System.currentTimeMillis() + 10000;
            while(CommonUtil.DoubleUtil.isGreater(config2.lastRate, 0.0) && (System.currentTimeMillis() < timeout)) {
        try {
                    config2.stateChanged.await(100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            result = CommonUtil.DoubleUtil.isGreater(config2.lastRate, 0.0);
        } finally {
            config2.stateLock.unlock();
        }
        return !result;
    }


    /**
     * Cancels any pending message 2 for this engine, including the delayed one posted by onStop or
     * onCleanup.
     */
    @Override
    public void onError() {
        this.handler.removeMessages(2, this);
    }
    /**
     * Removing first keeps at most one message 1 for this engine queued.
     */
    @Override
    public void onPause() {
        this.handler.removeMessages(1, this);
        Message msg = new Message();
        msg.what = 1;
        msg.obj = this;
        handler.sendMessage(msg);
    }
    /**
     * Posts message 2 only when no delayed one is pending; otherwise message 1 is posted again.
     */
    @Override
    public void onResume() {
        synchronized (lock) {
            if (!hasDelayedMessage()) {
                Message m = createMessage(2);
                enqueueMessage(m);
            } else {
                onPause();
            }
        }
    }

    @Override
    public void onStart() {
        final Bundle bund = new Bundle();
        bund.putBoolean("DO_NOT_ISSUE_STOP_NOTIFICATON", true);
        onStatusChanged(1, bund);
    }
    /**
     * Message 2 fires after 3 s unless onError removes it first.
     */
    @Override
    public void onStop() {
        Message msg = new Message();
        msg.what = 2;
        msg.obj = this;
        handler.sendMessageDelayed(msg, 3000L);
    }
    /**
     * Status 6 with a fileStore port of 4 is reported to clients as 1. The action name is prefixed
     * with config2.assetId through getUserAgent.
     */
    @Override
    public void updateSettings() {
        final Bundle extras = new Bundle();
        int engineStatus = this.engineStatus.getState();
        if(engineStatus == 6 && fileStore.getPort() == 4) {
            engineStatus = 1;
        }
        extras.putInt("engineStatus", engineStatus);
        CommonUtil.BroadcastUtil.sendBroadcastWithExtras(getUserAgent() +
                ".virtuoso.intent.action.ENGINE_STATUS_UPDATE", extras, VirtuosoContentBox.ClientMessageReceiver.class);
    }
    /**
     * purgeDependencies runs before the message is queued. true queues message 7 and false queues
     * message 1.
     */
    @Override
    public void setWifiOnly(boolean b) {
            purgeDependencies(b);
            Message msg;
            if (!b) {
                msg = createMessage(1);
            } else
                msg = createMessage(7);
        enqueueMessage(msg);
    }


    public final void setStatusIdle() {
        setStatus(1);
    }


    @Override
    public VirtuosoEngineStatus getStatus() {
        return this.engineStatus;
    }


    /**
     * Bit 0 of the feature flags chooses status 4 or status 5 followed by onStart.
     */
    @Override
    public void onSettingsUpdate(Bundle iMessageData) {
        if(1 == (getFeatureFlags() & 1)) {
            onStatusChanged(4, iMessageData);
        } else {
            onStatusChanged(5, iMessageData);
            onStart();
        }
    }


    /**
     * Adds a message 2 delayed by 1 s only if none is pending already.
     */
    @Override
    public void onCleanup() {
        synchronized (lock) {
            if(!hasDelayedMessage()) {
                CnCLogger log = CnCLogger.Log;
                if(log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    log.debug("ADDING DELAYED RESUME MESSAGE ");
                }
                Message m = createDelayedMessage(2, 1000);
                enqueueMessage(m);
            }
        }

    }


    /**
     * Teardown order: cancel the pending message 2, quit the handler, stop the callback, pause and
     * kill the current thread, then stop the executors. The blocking waits happen on a separate
     * thread.
     */
    @Override
    public void setCleanupListener(final CleanupListener listener) {
        synchronized(this) {
            CnCLogger log = CnCLogger.Log;
            if(log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                log.debug("Called cleanup on downloader");
            }
            if(config2.flags == null) {
                if(log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    log.debug("Downloader already shutting down");
                }
                if(listener != null) {
                    listener.cleanupComplete();
                }
                return;
            }

            onError();

            ((DownloadHandler)handler).quit2();
            if(callback != null) {
                callback.stop();
            }
            final DownloadThread thread = activeThread.get();
            if(null != thread) {
                try {
                    thread.setPaused(true);
                    thread.kill(519, this);
                } catch (Exception e) {}
            }
            // Both executors are stopped only when downloadExecutor is non-null, meaning
            // initExecutors has run.
            if(downloadExecutor != null) {
                executor.shutdownNow();
                downloadExecutor.shutdownNow();
            }

            // This thread locks the same monitor as the enclosing block, so it only runs once
            // setCleanupListener returns. It can then hold the monitor for up to 60 + 10 + 60 s
            // while it waits on both pools and the download thread.
            Thread t1 = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized(DownloadEngine.this) {
                        if( null != downloadExecutor ) {
                            try {
                                downloadExecutor.awaitTermination(60, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                CnCLogger.Log.warn("Exception while awaiting thread pool termination");
                            } catch (NullPointerException np) {
                                final CnCLogger log = CnCLogger.Log;
                                if (log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                                    log.verbose("NPException while trying to wait on download thread pool termination");
                                }
                            }
                        }
                        downloadExecutor = null;
                        if( null != thread ) {
                            try {
                                thread.getCompletionLatch().await(10, TimeUnit.SECONDS);
                            } catch (InterruptedException e2) {
                                CnCLogger.Log.warn("Exception while awaiting download thread termination");
                            }
                        }
                        getActiveMessage(DownloadEngine.this).set(null);
                        if( null != downloader ) {
                            downloader.setListener(null);

                            downloader.shutdown();
                            try {
                                downloader.awaitTermination(60, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                CnCLogger.Log.warn("Exception while awaiting thread pool termination");
                            } catch (NullPointerException np) {
                                final CnCLogger log = CnCLogger.Log;
                                if (log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                                    log.verbose("NPException while trying to wait on update thread pool termination");
                                }
                            }
                        }
                        downloader = null;
                        if(null != callback) {
                            callback.clearRefs();
                        }
                        callback = null;
                        // Clearing flags makes any later setCleanupListener call finish at once
                        // through the early return.
                        getDownloadContext(DownloadEngine.this).flags = null;
                        getMessageHandler(DownloadEngine.this).removeMessages(1);
                        getMessageHandler(DownloadEngine.this).removeMessages(2);
                        getHandlerThread(DownloadEngine.this).quit();

                        if(null != thread) {
                            thread.clearReferences();
                        }                        if(listener != null) {
                            listener.cleanupComplete();
                        }
                        CnCLogger log = CnCLogger.Log;
                        if(log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            log.debug("Downloader shutdown complete");
                        }
                    }
                }
            });
            t1.start();
        }
    }


    /**
     * changeStatus calls this before engineStatus.h, so the OLD part reflects engineStatus before
     * the change.
     */
    public final void logStatusChange(int status) {
        CnCLogger logger = CnCLogger.Log;
        if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            logger.debug("com.briridor.virtuososdk.HARNESS_NOTIFICATION_SENDER",
                    "OLD: " + getStatusName(engineStatus.getState()) + " NEW: " + getStatusName(status));
        }
    }


    public final Message createDelayedMessage(int what, int delay) {
        return obtainDelayedMessage(what, delay);
    }


    public final Message obtainMessage(int what, Object obj) {
        return buildMessage(what, obj, 0, 0);
    }


    public final Message buildMessage(int what, Object obj, int arg1, int arg2) {
        final Message m = new Message();
        m.what = what;
        m.obj = obj;
        m.arg1 = arg1;
        m.arg2 = arg2;
        return m;
    }


    /**
     * The completion callback runs under stateLock. A flush in progress reports 517, and a missing
     * result or -1 reports 514.
     */
    public final void submitAddAsset(final IEngVAsset asset, final int status, final DownloadThread thread) {
        dispatchRequest(new DownloadTask(30, asset, status, thread, this), new UpdateThreadPool.CompletionCallback() {
            @Override
            public <T, E> void onComplete(T result, E source) {
                CnCLogger logger = CnCLogger.Log;
                logger.info("COMPLETION CALLBACK - add asset sanity check");
                if (result instanceof DownloadData) {
                    try {
                        DownloadEngine.this.stateLock.lock();
                        DownloadData.Result outcome = ((DownloadData) result).getResult();
                        // a flush in progress overrides the task's own result
                        int code = getDownloadContext(DownloadEngine.this).paused ? 517
                                : outcome != null && ((Integer) outcome.getValue()).intValue() != -1
                                ? ((Integer) outcome.getValue()).intValue()
                                : 514;
                        logger.info("ADD ASSET COMPLETE");
                        enqueueAssetCommand(DownloadEngine.this, asset, code, thread);
                    } finally {
                        DownloadEngine.this.stateLock.unlock();
                    }
                }
            }
        });
    }


    /**
     * Segment adds are dropped for a thread killed with code 16, 17 or 515; other kill codes still
     * queue the task.
     */
    public final void addSegmentedFile(IEngVSegmentedFile file, SegmentRecord segment, DownloadThread thread) {
        if (thread != null && DownloadThread.getKilledFlag(thread).get()
                && (DownloadThread.getKillCode(thread).intValue() == 17
                || DownloadThread.getKillCode(thread).intValue() == 16
                || DownloadThread.getKillCode(thread).intValue() == 515)) {
            CnCLogger.Log.info("Skipping message add as thread killed");
            return;
        }
        dispatch(new DownloadTask(10, file, segment, thread, this));
    }


    /**
     * Allowance minus current usage minus sizes already reserved by checkStorageAvailable.
     * Example: 1000 - 200 - 50 = 750.
     */
    public double getAvailableStorage() {
        config2.stateLock.lock();
        try {
            return config2.speedEstimate - config2.peakSpeed - config2.lastRate;
        } finally {
            config2.stateLock.unlock();
        }
    }


    /**
     * Reserves itemSize in lastRate on every call, even when it returns false, and rereads the
     * allowance from storageMonitor when the last read is over 30 s old or the item does not fit.
     * Example: allowance 1000, current 200, reserved 100, item 300 gives 1000 >= 600, so true, and
     * reserved becomes 400.
     */
    public boolean checkStorageAvailable(int itemSize) {
        config2.stateLock.lock();
        try {
            long diff = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - config2.startTime);
            boolean refresh = config2.speedEstimate >= config2.peakSpeed + itemSize + config2.lastRate ? true : false;
            // re-read the allowance when the last check is stale or the item does not fit
            if (diff > 30L || !refresh) {
                CnCLogger log = CnCLogger.Log;
                log.info("Previous allowed storage: " + Double.toString(config2.speedEstimate));
                log.info("Previous current storage: " + Double.toString(config2.peakSpeed));
                log.info("Previous available storage: " + Double.toString(config2.speedEstimate - config2.peakSpeed));
                final double prevEstimate = config2.speedEstimate;
                config2.startTime = System.nanoTime();
                final double peakProgress = storageMonitor.getProgress(this);

                config2.speedEstimate = peakProgress;
                // If the allowance shrank, the current usage drops by the same amount, floored at
                // 0; if it grew, current usage restarts at 0. Example: allowance 1000 falls to
                // 900, so current 200 becomes 100.
                if(config2.speedEstimate <= prevEstimate) {
                    double diff2 = prevEstimate - config2.speedEstimate;
                    config2.peakSpeed = config2.peakSpeed - diff2;
                    if(config2.peakSpeed < 0) {
                        config2.peakSpeed = 0;
                    }
                } else {
                    config2.peakSpeed = 0;
                }
                log.info("New allowed storage: " + Double.toString(config2.speedEstimate));
                log.info("New current storage: " + Double.toString(config2.peakSpeed));
                log.info("New available storage: " + Double.toString(config2.speedEstimate - config2.peakSpeed));

                refresh = config2.speedEstimate >= config2.peakSpeed + itemSize + config2.lastRate ? true : false;
            }
            config2.lastRate = config2.lastRate + itemSize;
            return refresh;
        } catch (Exception e) {
            CnCLogger log = CnCLogger.Log;
            if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                log.debug("Issue in storageokay: " + e.getMessage());
            }
        } finally {
            config2.stateLock.unlock();
        }
        return false;
    }


    /**
     * A repeat of the current status is dropped unless force is set. A null bundle is replaced
     * with an empty one.
     */
    public final void changeStatus(int status, Bundle b, boolean force) {
        final CnCLogger log = CnCLogger.Log;
        if(log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            log.debug("c[ " + config2.assetId + "] Engine changing status: from " + engineStatus.getState() + " to " + status);

        if( status == engineStatus.getState() && !force ) {
            if (log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                log.info("Status is the same not sending status change");
            }
            return;
        }
        logStatusChange(status);
        if (b == null) {
            b = new Bundle();
        }
        // Moving from status 1 to 5 suppresses the stop notification.
        if (engineStatus.getState() == 1 && status == 5) {
            b.putBoolean("DO_NOT_ISSUE_STOP_NOTIFICATON", true);
        }
        engineStatus.setStatus(status);
        engineStatus.setExtras(b);
        // Listeners get a separate VirtuosoEngineStatus, not the engine's own engineStatus object.
        VirtuosoEngineStatus update = new VirtuosoEngineStatus();
        update.setExtras(b);
        update.setStatus(status);
        Bundle data = new Bundle();
        data.putInt("download_update_type", 0);
        data.putParcelable("download_update_data", update);
        config2.flags.downloadUpdate(this, 0, data);
    }

    public void setStatus(int status) {
        onStatusChanged(status, null);
    }

    public void setStatusShutdown() {
        setStatus(6);
    }
}
