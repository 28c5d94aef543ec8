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
import java.util.concurrent.RejectedExecutionHandler;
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

/**
 * Commands from the public methods are posted as numbered messages and executed one at a time by
 * handleNextMessage.
 */
public final class DownloadEngine implements DownloadEngine2, EngineStateListener, RejectedExecutionHandler {

    public ExecutorService executorService;

    public SchedulerHandler callback;

    public VirtuosoEngineStatus engineStatus = null;

    /**
     * This carries the battery_threshold value set by pause and onBatteryLow.
     */
    public Bundle pendingExtras = new Bundle();
    public Bundle mExtras = new Bundle();

    /**
     * activeThread holds the primary download. pendingThread holds at most one secondary download
     * at a time.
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
    public final Object mLock = new Object();

    public List<ActiveSegment> listeners2 = new ArrayList<>();

    public Bundle config = null;

    public DownloadFlags flags = new DownloadFlags();

    public long lastCheckTime = 0L;

    public DownloadState config2;

    public EngineMonitor storageMonitor;

    public ConfigRegistry settings;

    public ClientSettings networkMonitor2;

    public EngineVStorage fileStore;

    public NetworkMonitor.NetworkStatus networkMonitor;

    public CnCReentrantLock engineLock;
    public CnCReentrantLock.LockToken engineLockState;
    public CnCReentrantLock generalLock;
    public Condition condition;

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
            // Integer division means anything under 1000 ms counts as 0 seconds and yields 0.
            long seconds = elapsed / 1000;

            double result = 0;
            if (seconds > 0) {
                // 131072 bytes is one megabit (1,048,576 bits). For example, 1,310,720 bytes over
                // 10,000 ms gives 10 Mb / 10 s = 1.0.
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
         * When the accumulated time has already reached limit, the counters restart and this
         * call's weight is dropped, although last still moves forward. If markStart was never
         * called, last is 0 and the first call adds the whole epoch time to elapsed.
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
            last = now;
        }

        public void markStart() {
            last = new Date().getTime();
        }
    }

    public static class ThreadOwner {
        public DownloadEngine engine;
        public DownloadThread thread;

        public ThreadOwner() {}
    }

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

        /**
         * active is volatile, but its reads and writes are also synchronized so that they stay
         * consistent with reset.
         */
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

        public synchronized void addBytes(long amount) {
            bytes += amount;
        }
    }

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
         * This meter restarts its window after 15,000 ms of accumulated time.
         */
        public ThroughputMeter stallTimer = new ThroughputMeter(15000L);

        public IPrepareURLObserver prepareObserver;
        public long startTime;
    }

    public static final class BlockReason {
        /**
         * Unknown reason codes map to INVALID_BLOCK.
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

    @Override
    public void setPriority2(int priority) {
        enqueueMessage(createDelayedMessage(8, priority));
    }

    public int getAllowedUsage(Context context, String assetId) {
        return networkMonitor2.getRetryLimit();
    }

    /**
     * A setting that is missing or cannot be parsed falls back to 1 (IDLE).
     */
    @Override
    public void pause() {
        pendingExtras.putInt("battery_threshold", networkMonitor2.getMaxDownloads());

        startDownload(
                networkMonitor2.getExtras(),
                networkMonitor2.getPriority(),
                networkMonitor2.getDownloadPolicy());

        // get the initial state from the registry and parse it
        String value_str = settings.getSetting("downloader_init_state");
        int state;

        try {
            state = Integer.parseInt(value_str);
        }
        catch (Exception ignored) {
            CnCLogger.Log.verbose("error parsing state defaulting to IDLE");
            state = 1;
        }

        // any state other than IDLE is applied as it is
        if (state != 1) {
            // paused is cleared for every non-IDLE state except 2.
            paused = (state == 2);
            setStatus(state);
        } else{
            setStatusIdle();
        }

        onPause();
    }

    @Override
    public void resume() {
        // This sets config2.paused to true before posting message 9. clearQueue sets it back to
        // false before posting message 10.
        config2.paused = true;
        enqueueMessage(createMessage(9));
    }

    /**
     * Only IDLE (state 1) asks for the next download. Every other known state is only logged.
     */
    public final void processNoneState() {
        if(CnCLogger.Log.shouldLog(DEBUG)) CnCLogger.Log.debug("doNone+ status:" + engineStatus.getState());
        if (!config2.paused && fileStore.getPort() == 1) {
            ScheduledRequestWorker.scheduleAssetViewed(config2.context);
        }
        switch (engineStatus.getState()) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                if(CnCLogger.Log.shouldLog(INFO)) CnCLogger.Log.info("Not a valid state for requesting download. state:" + engineStatus.getState());
                break;
            case 1:
                boolean result = requestDownload();
                if(!result) {
                    if(CnCLogger.Log.shouldLog(INFO)) CnCLogger.Log.info("No file provided for download or still blocked");
                }
                break;
            default:
                break;
        }
        if(CnCLogger.Log.shouldLog(DEBUG)) CnCLogger.Log.debug("doNone-");
    }

    /**
     * The new extras replace config even when no thread is running. A running thread receives them
     * at once, and a failure there is logged rather than thrown.
     */
    @Override
    public void startDownload(Bundle attributes, int priority, int policy) {
        config = attributes;
        if (this.activeThread.get() != null) {
            try {
                activeThread.get().setExtras(config);
            }
            catch (Exception e) {
                CnCLogger.Log.warn("Could not set headers on current download thread");
            }
        }
    }

    /**
     * Each bit group refreshes one cached setting. 1|2 refreshes the speed estimate and start
     * time, 0x8000 the retry count, 4|8 the allowed cell usage, 0x100|0x200 the progress
     * thresholds, and 0x1000 the throttle factor. The method always returns true, so the message
     * is consumed even if a kill fails.
     */
    public final boolean applyFlags(int flags) {
        if((flags & 2) > 0 || (flags & 1) > 0) {
            config2.speedEstimate = storageMonitor.getProgress(this);
            config2.startTime = System.nanoTime();
        }
        if((flags & 0x8000) > 0) {
            config2.retryCount = storageMonitor.getActiveCount();
        }
        if((flags & 8) > 0 || (flags & 4) > 0) {
            if (CnCLogger.Log.shouldLog(DEBUG)) {
                CnCLogger.Log.debug(String.format(Locale.US, "Setting quota changed. Updating allowed usage from %.0f", config2.allowedCell));
            }
            config2.allowedCell = storageMonitor.getSpeed(this);
            if (CnCLogger.Log.shouldLog(DEBUG)) {
                CnCLogger.Log.debug(String.format(Locale.US, "Setting quota changed. Updating allowed usage to %.0f", config2.allowedCell));
            }
        }
        // check if the update intervals changed
        if ((flags & 0x200) > 0 || (flags & 0x100) > 0) {
            Bundle progressConfig = storageMonitor.getStatusBundle(this);
            DownloadConfig holder = config2.observerHolder;
            if(holder != null) {
                long millisecond = progressConfig.getLong("virtuososdk.progressupdate.onMillisecond");
                int percent = progressConfig.getInt("virtuososdk.progressupdate.onPercent");
                holder.setUpdateThresholds(millisecond, percent);
            }
        }

        if((flags & 0x1000) > 0) {
            if (config2.observerHolder != null) {
                int usage = getAllowedUsage(config2.context, config2.assetId);
                config2.observerHolder.setThrottleFactor(usage);
            }
        }

        if((flags & 0x10) > 0 || (flags & 0x40) > 0) {
            // no action is taken for these flags here
        }

        // The kill path is only considered while DOWNLOADING (state 0). Every other state goes
        // through onResume instead.
        if (engineStatus.getState() != 0) {
            onResume();
        }
        else {
            // 0x20 forces a kill. 0x800000 kills only if isEnabled2 reports false. Kill code 15
            // means still enabled and 18 means disabled. For example, 0x800000 with enablement
            // lost sends 18, while 0x800020 with enablement intact sends 15.
            int killRequested = flags & 0x20;
            if (killRequested > 0 || (flags & 0x800000) > 0) {
                try {
                    boolean disabledDetected;
                    if((flags & 0x800000) > 0) {
                        disabledDetected = fileStore.isEnabled2();
                        if(!disabledDetected) {
                            if(CnCLogger.Log.shouldLog(INFO)) CnCLogger.Log.info("Sending kill because of license failure or shutdown");
                        }
                    } else {
                        disabledDetected = true;
                    }
                    if (killRequested > 0 || !disabledDetected) {
                        if(CnCLogger.Log.shouldLog(INFO)) CnCLogger.Log.info("Sending kill so enablement is rechecked");
                        this.onError();
                        DownloadThread thread = this.activeThread.get();
                        if (thread != null) {
                            thread.kill(disabledDetected ? 15 : 18, this);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }

        this.onPause();
        return true;
    }

    @Override
    public boolean startDownloadWithCallback(Bundle attributes, DownloadUpdateListener callback) {
        boolean result = false;

        if (attributes != null) {
            Parcelable parcelable = attributes.getParcelable("download_file_data");
            if (parcelable != null) {
                IEngVAsset unlock = (IEngVAsset) parcelable;
                // Segmented files are accepted only with table id 10. The exception is thrown
                // before generalLock is taken, so no cleanup is needed.
                if (unlock instanceof IEngVSegmentedFile && unlock.getTableId() != 10) {
                    throw new IllegalArgumentException("Secondary downloads cannot be used for segmented files");
                }

                try {
                    generalLock.lock();
                    ChainedDownloadListener chain = new ChainedDownloadListener(callback, config2.flags);
                    CountDownLatch message = new CountDownLatch(1);
                    BlockingDownloadListener block = new BlockingDownloadListener(message, callback, this);

                    DownloadState state = new DownloadState();
                    state.context = config2.context;
                    state.assetId = config2.assetId;
                    state.asset = config2.asset;
                    state.flags = chain;

                    // The holder is created lazily and then shared between the primary state and
                    // every secondary state.
                    if (config2.observerHolder == null) {
                        int usage = getAllowedUsage(config2.context, config2.assetId);
                        config2.observerHolder = new DownloadConfig(usage);
                    }

                    state.observerHolder = config2.observerHolder;

                    // only one secondary download runs at a time
                    while (pendingThread.get() != null) {
                        condition.await();
                    }

                    if(CnCLogger.Log.shouldLog(INFO)) CnCLogger.Log.info("c[ " + config2.assetId + "] Creating secondary download thread for " + unlock.getUniqueKey());
                    pendingThread.compareAndSet(null, new DownloadThread(
                            unlock, this, state,
                            block,
                            chain, chain.getProgress(), chain.getFlags()));
                    pendingThread.get().setPriority(state.observerHolder.getThreadPriority());
                    pendingThread.get().start();

                    // This blocks the caller, still holding generalLock, until the listener counts
                    // the latch down. A status code of 0 or less counts as success.
                    message.await();

                    result = BlockingDownloadListener.statusOf(block).getCode() <= 0;
                } catch (InterruptedException e) {
                    if(CnCLogger.Log.shouldLog(INFO)) CnCLogger.Log.info("Secondary download queued item failed to start. Interrupted.");
                    return false;
                }
                finally {
                    // Cleanup always runs, including after an interrupt. It clears the slot and
                    // wakes the threads waiting in the loop above.
                    try {
                        pendingThread.set(null);
                        condition.signalAll();
                        generalLock.unlock();
                    } catch (Exception anyException) {
                        if (CnCLogger.Log.shouldLog(DEBUG))
                            CnCLogger.Log.debug("Exception caught and handled in SecondaryDownloadThread cleanup");
                    }
                }
            }
        }

        if (CnCLogger.Log.shouldLog(DEBUG)) CnCLogger.Log.debug("Secondary download request missing details");

        return result;
    }

    @Override
    public Metric getSpeedMeter() {
        return this.config2.uploadMeter;
    }

    /**
     * Usage is counted in maxRate and also taken from the cell budget.
     */
    public final synchronized void addQuotaUsage(int bytes) {
        this.config2.maxRate += (double) bytes;
        this.reduceCellBudget(bytes);
    }

    @Override
    public void stop() {
        this.mExtras.clear();
    }

    /**
     * paused is set before any state check. While DOWNLOADING, the active thread is killed with
     * code 2, and PAUSED is set here only if that kill throws. An already PAUSED engine is left as
     * it is, and every other state becomes PAUSED directly. Always returns true.
     */
    public final boolean doPause() {
        if(CnCLogger.Log.shouldLog(DEBUG)) CnCLogger.Log.debug("doPause+");

        paused = true;

        if (engineStatus.getState() == 0 || engineStatus.getState() == 2) {
            if (engineStatus.getState() == 0) {
                try {
                    DownloadThread thread = this.activeThread.get();
                    if (thread != null) {
                        thread.kill(2, this);
                    }
                }
                catch (Exception ex) {
                    CnCLogger.Log.warn("Exception on pause download", ex);
                    setStatus(2);
                }
            }
        } else {
            setStatus(2);
        }

        if(CnCLogger.Log.shouldLog(DEBUG)) CnCLogger.Log.debug("doPause-");

        return true;
    }

    @Override
    public void onBatteryLow() {
        pendingExtras.putInt("battery_threshold", networkMonitor2.getMaxDownloads());

        // -1 is passed as the battery level.
        onBatteryLevelChanged(-1);
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public void clearQueue() {
        config2.paused = false;
        enqueueMessage(createMessage(10));
    }

    @Override
    public void removeItem(int stats) {
        enqueueMessage(createDelayedMessage(11, stats));
    }

    /**
     * Messages are processed strictly in order. The head is only peeked under mLock, and it is
     * removed only when its handler returns true. A handler that returns false leaves its message
     * at the head, so it is handled again on the next call. An empty queue is treated as message
     * 0.
     */
    public final synchronized void handleNextMessage() {
        Message message = null;
        int what;
        synchronized (mLock) {
            if (!messageQueue.isEmpty()) {
                message = messageQueue.get(0);
                what = message.what;
            } else {
                what = 0;
            }
        }
        if (CnCLogger.Log.shouldLog(DEBUG)) CnCLogger.Log.debug("Handling  MESSAGE " + message);

        // a handled message is removed from the queue
        boolean handled;
        // Message codes come from the public methods: 2 requestRestart, 4 requestPause, 5
        // queueResume, 6 onSettingsChanged (flags in arg1), 8 setPriority2 (arg1), 9 resume, 10
        // clearQueue, 11 removeItem (arg1).
        switch (what) {
            case 0:
                processNoneState();
                // There is no queued message to remove, so the idle check runs again on every
                // empty pass.
                handled = false;
                break;
            case 1:
                handled = removeDownload(false);
                break;
            case 2:
                {
                    // arg1 is a sleep in milliseconds taken on this thread while the engine
                    // monitor is held. An interrupt cuts the sleep short, but the restart still
                    // goes ahead.
                    int delay = message.arg1;
                    if (delay > 0) {
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException ignored) {}
                    }
                    handled = resumeDownload(true);
                    break;
                }
            case 3:
                handled = doSwitch(false);
                break;
            case 4:
                handled = doPause();
                break;
            case 5:
                handled = resumeDownload(false);
                break;
            case 6:
                handled = applyFlags(message.arg1);
                break;
            case 7:
                handled = removeDownload(true);
                break;
            case 8:
                handled = handleDeletion(message.arg1);
                break;
            case 9:
                handled = startFlush();
                break;
            case 10:
                handled = finishFlush();
                break;
            case 11:
                handled = pauseItem(message.arg1);
                break;
            default:
                CnCLogger.Log.error("UNHANDLED MESSAGE " + message);
                handled = false;
                break;
        }
        if (handled) {
            synchronized (mLock) {
                messageQueue.remove(0);
            }
        }
    }

    @Override
    public Metric getStallMeter() {
        return config2.stallTimer;
    }

    /**
     * lastRate is the reserved storage. A release larger than the reservation clamps it to 0:
     * reserving 1000 and releasing 1500 leaves 0, not -500.
     */
    public final void releaseReservedStorage(int bytes) {
        config2.stateLock.lock();
        if ((config2.lastRate -= (double) bytes) < 0.0) {
            if (CnCLogger.Log.shouldLog(DEBUG)) CnCLogger.Log.debug("clear reserved storage reset reserved");
            config2.lastRate = 0.0;
        }
        // This wakes threads waiting on stateChanged for reserved storage to drop.
        config2.stateChanged.signalAll();
        config2.stateLock.unlock();
    }

    @Override
    public void queueResume() {
        enqueueMessage(createMessage(5));
    }

    @Override
    public void onSettingsChanged(int flags) {
        enqueueMessage(createDelayedMessage(6, flags));
    }

    /**
     * This moves bytes from reserved to used (peakSpeed). With 4096 reserved and 4096 committed,
     * used grows by 4096 and the reservation becomes 0, clamped like a release.
     */
    public final void commitReservedStorage(int bytes) {
        config2.stateLock.lock();
        double amount = bytes;
        config2.peakSpeed += amount;
        if ((config2.lastRate -= amount) < 0.0) {
            if (CnCLogger.Log.shouldLog(DEBUG)) CnCLogger.Log.debug("safe increment storage reset reserved");
            config2.lastRate = 0.0;
        }
        config2.stateChanged.signalAll();
        config2.stateLock.unlock();
    }

    @Override
    public synchronized void updateAssetProgress(IAsset asset, Bundle bundle) {
        long segmentSize = bundle.getLong("virtuoso_file_segment_size", 0L);
        boolean complete = bundle.getBoolean("virtuoso_file_complete", false);
        // The asset is matched by unique key. In the active-download branch only segmented assets
        // are updated in memory, and nothing is persisted there.
        if (activeThread.get() != null && DownloadThread.assetOf(activeThread.get()) != null
                && DownloadThread.assetOf(activeThread.get()).getUniqueKey().equals(asset.getUniqueKey())) {
            // the asset is being downloaded right now
            if (asset instanceof ISegmentedAsset) {
                IEngVSegmentedFile file = (IEngVSegmentedFile) DownloadThread.assetOf(activeThread.get());
                file.setCurrentSize(file.getCurrentSize() + segmentSize);
                int segmentCount = file.getSegmentCount();
                // The completed count is capped, so with 10 of 10 segments done an extra report
                // stays at 10.
                file.setCompletedSegments(Math.min(file.getCompletedSegments() + 1, segmentCount));
            }
        } else {
            IIdentifier identifier = config2.asset.get(asset.getType());
            if (asset instanceof ISegmentedAsset) {
                IEngVSegmentedFile file = (IEngVSegmentedFile) identifier;
                // A missing segment index reads as -1. If no segment is found, the update is
                // skipped.
                int index = bundle.getInt("virtuoso_file_segment", -1);
                SegmentRecord segment = (SegmentRecord) file.getSegment(config2.context, index);
                if (segment != null) {
                    if (complete) {
                        segment.markComplete();
                    }
                    file.updateSegment(config2.context, segment);
                    config2.asset.getStore().update(file, false);
                }
            } else {
                IEngVFile file = (IEngVFile) identifier;
                // For a single file the reported segment size replaces the current size rather
                // than adding to it.
                file.setCurrentSize(segmentSize);
                config2.asset.getStore().update(file, false);
                if (CommonUtil.FileSizes.isComplete(file.getCurrentSize(), file.getExpectedSize())) {
                    config2.asset.getStore().markDownloaded(file);
                }
            }
        }
    }

    /**
     * This scans for a queued restart (message 2) without removing it.
     */
    public final boolean hasPendingRestart() {
        for (Message message : messageQueue) {
            if (message.what == 2) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void requestPause() {
        enqueueMessage(createMessage(4));
    }

    @Override
    public void requestRestart() {
        enqueueMessage(createMessage(2));
    }

    /**
     * These are the numeric engine states used by the dispatch and pause logic. Unknown values map
     * to INVALID.
     */
    public final String stateName(int state) {
        switch (state) {
            case 0:
                return "DOWNLOADING";
            case 1:
                return "IDLE";
            case 2:
                return "PAUSED";
            case 3:
                return "DISABLED";
            case 4:
                return "BLOCKED";
            case 5:
                return "ERROR";
            case 6:
                return "AUTH_FAILURE";
            default:
                return "INVALID";
        }
    }

    @Override
    public void updateStatus(int status, Bundle bundle) {
        changeStatus(status, bundle, false);
    }

    @Override
    public Metric getDownloadMeter() {
        return config2.downloadMeter;
    }
}
