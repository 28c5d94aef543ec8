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
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class DownloadEngine implements DownloadEngine2, EngineStateListener, RejectedExecutionHandler {

    public ExecutorService executor;
    public ExecutorListener executorListener;
    public VirtuosoEngineStatus status = null;
    public Bundle statusExtras = new Bundle();
    public final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);
    public final AtomicReference<DownloadThread> pendingThread = new AtomicReference<>(null);
    public long statusTimestamp = 0L;
    public final List<Message> pendingMessages = new ArrayList<>();
    public final Object messageLock = new Object();
    public List<ActiveSegment> activeSegments = new ArrayList<>();
    public long queueTimestamp = 0L;
    public HandlerThread handlerThread;
    public Handler handler;
    public DownloadState state;
    public EventQueue eventQueue;
    public NetworkMonitor.Callback networkCallback;
    public CnCReentrantLock engineLock;
    public CnCReentrantLock.CnCCondition engineLockHolder;
    public CnCReentrantLock queueLock;
    public Condition queueCondition;

    public static class WorkerSlot {
        public DownloadEngine engine;
        public DownloadThread thread;

        public WorkerSlot() {
        }
    }

    public static class DownloadFlags {
        public volatile boolean active = false;
        public int retries = 0;
        public int count = 0;

        /**
         * Synchronized so the three fields are cleared together with respect to the other
         * synchronized methods.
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
         * Synchronized so concurrent additions are not lost.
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
        public AtomicBoolean cancelled = new AtomicBoolean(false);

        public final ReentrantLock stateLock = new ReentrantLock();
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
         * Codes 0 to 9 have names; any other value maps to INVALID_BLOCK.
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

    public static class DownloadMessage extends AbstractMessage<ActiveSegment, DownloadMessage>
            implements TaskHook.Hookable {
        public TaskHook hook;
        public Result result;
        public boolean consumed = false;
        public final AssetRegistry.Descriptor descriptor;
        public final String name;
        public final int type;
        public final DownloadMessageData data;
        public final DownloadState state;

        /**
         * message.obj must be a DownloadMessageData, or construction throws ClassCastException.
         * The key pairs the descriptor id with message.what.
         */
        public DownloadMessage(Message message, AssetRegistry.Descriptor descriptor, MessageCallback callback) {
            super(message.what, callback, new ActiveSegment(descriptor.id, message.what),
                    ((DownloadMessageData) message.obj).getSequence());
            this.descriptor = descriptor;
            name = "update_" + descriptor.id + "_" + descriptor.name + "_" + message.what + "_"
                    + DownloadEngine.messageName(message.what);
            CnCLogger.Log.info("Created  : DownloadMessage: " + getName() + "with _id " + String.valueOf(getKey()));
            type = message.what;
            data = (DownloadMessageData) message.obj;
            state = DownloadThread.getState(data.thread);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void setHook(TaskHook hook) {
            this.hook = hook;
        }

        @Override
        public boolean isTrackable() {
            return true;
        }

        public <T> Result<T> getResult() {
            return result;
        }

        public final void sendProgressUpdate(IEngVSegmentedFile file, boolean replaceable, boolean success) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("virtuoso_file", file);
            bundle.putBoolean("download_success", success);
            state.listener.hlsProgressUpdate(data.engine, bundle, replaceable);
        }

        public void setConsumed(boolean consumed) {
            this.consumed = consumed;
        }

        public boolean isConsumed() {
            return consumed;
        }

        /**
         * Z is called before and after the progress-time update. The success flag is always true
         * here, while replaceable is passed through to the listener.
         */
        public final boolean doSegmentProgress(boolean replaceable) {
            data.file.Z(CommonUtil.getAppContext(), data.progress);
            if (!replaceable) {
                DownloadThread.setLastProgressTime(data.thread, System.currentTimeMillis());
            }
            data.file.Z(CommonUtil.getAppContext(), data.progress);
            sendProgressUpdate(data.file, replaceable, true);
            return true;
        }

        /**
         * Once this returns, result is never null; -1 means the message was skipped, unhandled or
         * failed. The hook is cleared on both paths, so a message runs its hook once.
         */
        @Override
        public void run() {
            try {
                TaskHook currentHook = hook;
                if (currentHook != null) {
                    currentHook.beforeExecute(this, Thread.currentThread());
                }
                CnCLogger logger = CnCLogger.Log;
                logger.info("DownloadMessage: " + getName());
                // While flushing, only asset completion and sanity check messages are run
                if (state.flushing && type != 30 && type != 20) {
                    logger.info("DownloadMessage: " + getName() + " not running because of flush :" + state.flushing
                            + " and Message: " + DownloadEngine.messageName(type));
                    result = new Result<>(getKey(), -1);
                } else {
                    logger.info("DownloadMessage: " + getName() + " Starting " + DownloadEngine.messageName(type));
                    switch (type) {
                        case 7:
                            result = new Result<>(getKey(), doStateChange());
                            break;
                        case 8:
                            result = new Result<>(getKey(), doSegmentUpdate());
                            break;
                        case 9:
                            result = new Result<>(getKey(), doReplaceableProgress());
                            break;
                        case 10:
                            result = new Result<>(getKey(), doSegmentProgress(false));
                            break;
                        case 20:
                            result = new Result<>(getKey(), doNewAssetComplete());
                            break;
                        case 30:
                            result = new Result<>(getKey(), doNewAssetSanityCheck());
                            break;
                        default:
                            result = new Result<>(getKey(), -1);
                            logger.error("UNHANDLED DOWNLOAD MESSAGE " + data);
                            break;
                    }
                    logger.info("DownloadMessage: " + getName() + " completed " + DownloadEngine.messageName(type));
                }
            } catch (Throwable error) {
                Throwable unhandled = error;
                TaskHook currentHook = hook;
                // When the hook's afterExecute returns true it has taken the throwable, and
                // result.error is left unset. Otherwise the throwable is stored on the result and
                // is not rethrown.
                if (currentHook != null && currentHook.afterExecute(this, unhandled)) {
                    unhandled = null;
                }
                hook = null;
                if (result == null) {
                    result = new Result<>(getKey(), -1);
                }
                if (unhandled != null) {
                    result.error = unhandled;
                }
                return;
            }
            TaskHook currentHook = hook;
            if (currentHook != null) {
                currentHook.afterExecute(this, null);
            }
            hook = null;
            if (result == null) {
                result = new Result<>(getKey(), -1);
            }
        }

        /**
         * Runs under the download thread's lock. Completion handling is limited to content types
         * 1, 4, 9 and 10, but the kill step runs for every type.
         */
        public final boolean doNewAssetComplete() {
            CnCLogger logger = CnCLogger.Log;
            logger.info("c[ " + state.assetId + "] ++ doNewAssetComplete");
            synchronized (DownloadThread.getLock(data.thread)) {
                try {
                    int contentType = data.asset.b();
                    if (contentType != 1 && contentType != 4 && contentType != 9 && contentType != 10) {
                        logger.error("c[ " + state.assetId + "] doAssetComplete invalid contentType[" + data.asset.b()
                                + "] completion reason -> " + data.reason);
                    } else {
                        logger.info("c[ " + state.assetId + "]  doNewAssetComplete handle completion");
                        DownloadThread.handleCompletion(data.thread, data.reason, data.asset);
                    }
                    logger.info("c[ " + state.assetId + "]  doNewAssetComplete handle kill");
                    DownloadThread thread = data.thread;
                    DownloadThread.handleKill(thread, data.reason, DownloadThread.getEnvironment(thread));
                } catch (Exception e) {
                    logger.error("c[ " + state.assetId + "] Uncaught exception in Download Completion: ", e);
                } finally {
                    DownloadEngine.getCurrentReference(data.engine)
                            .compareAndSet(DownloadEngine.getCurrentReference(data.engine).get(), null);
                    IEngVSegmentedFile file = data.file;
                    if (file != null) {
                        file.e1();
                    }
                    logger.info("c[ " + state.assetId + "]  doNewAssetComplete requesting next");
                    data.thread.requestNext();
                }
            }
            logger.info("c[ " + state.assetId + "] -- doNewAssetComplete");
            return true;
        }

        /**
         * The checks run only when the reason is 0 and the thread is not cancelled. Otherwise the
         * incoming reason is returned unchanged.
         */
        public final int doNewAssetSanityCheck() {
            CnCLogger logger = CnCLogger.Log;
            CommonUtil.CnCLogLevel level = CommonUtil.CnCLogLevel.DEBUG;
            if (logger.shouldLog(level)) {
                logger.debug("++ doNewAssetSanityCheck");
            }
            int outcome = data.reason;
            if (outcome == 0 && !data.thread.isCancelled()) {
                AssetValidator validator = new AssetValidator(data.asset, state, data.thread);
                boolean valid;
                if (!validator.isManifestComplete(state.retryCount)) {
                    logger.info("doAssetSanityCheck manifest incomplete");
                    valid = false;
                } else if (validator.hasValidContentLength(state.retryCount)) {
                    valid = true;
                } else {
                    logger.info("doAssetSanityCheck invalid content length");
                    valid = false;
                }
                if (!valid) {
                    if (logger.shouldLog(level)) {
                        logger.debug(" doAssetSanityCheck failed handling invalid content");
                    }
                    // Recovery is tried once. The outcome becomes the recovery result only if the
                    // asset still fails either check afterwards. A successful recovery leaves the
                    // outcome at 0.
                    int recoveryResult = validator.recover(DownloadThread.getEnvironment(data.thread));
                    if (!validator.isManifestComplete(state.retryCount)) {
                        logger.warn("doAssetSanityCheck manifest incomplete after attempted recovery");
                        outcome = recoveryResult;
                    } else if (!validator.hasValidContentLength(state.retryCount)) {
                        logger.warn("doAssetSanityCheck invalid content length after attempted recovery");
                        outcome = recoveryResult;
                    } else {
                        valid = true;
                    }
                }
                if (valid) {
                    if (logger.shouldLog(level)) {
                        logger.debug(" doNewAssetSanityCheck passed");
                    }
                    // The expected size is written only for content type 4 and only after both
                    // checks pass.
                    if (data.asset.b() == 4) {
                        double expectedSize = validator.computeExpectedSize();
                        ((IEngVSegmentedFile) data.asset).setTargetDuration(expectedSize);
                    }
                }
                // Errored segments are removed and licenses fetched only while the outcome is
                // still 0.
                if (outcome == 0 && data.asset.b() == 4) {
                    IEngVSegmentedFile file = (IEngVSegmentedFile) data.asset;
                    if (file.getFirstSegmentIndex() > 0) {
                        if (logger.shouldLog(level)) {
                            logger.debug(" doNewAssetSanityCheck has errored segments - removing them...");
                        }
                        logger.warn("Removed incomplete Segments : "
                                + validator.removeIncompleteSegments(DownloadThread.getEnvironment(data.thread)));
                    }
                    if (logger.shouldLog(level)) {
                        logger.debug("fetching licenses if needed");
                    }
                    boolean isProtected = file.isLive();
                    boolean supportedProtection = file.isPlayable();
                    boolean hasLicenses = file.hasSegments(state.context);
                    // Licenses are fetched only for protected content with supported protection
                    // that has none yet. A failed fetch is logged and does not change the outcome.
                    if (isProtected && supportedProtection && !hasLicenses) {
                        if (!file.checkIntegrity(state.context)) {
                            logger.warn("fetch failed for protected content. supported Protection: " + file.isPlayable());
                        } else if (logger.shouldLog(level)) {
                            logger.debug("Licenses Fetched");
                        }
                    } else if (logger.shouldLog(level)) {
                        logger.debug("Not fetching licenses protected: " + isProtected + ", supportedProtection:"
                                + supportedProtection + ", hasLicenses:" + hasLicenses);
                    }
                }
            }
            if (logger.shouldLog(level)) {
                logger.debug("-- doNewAssetSanityCheck passed");
            }
            return outcome;
        }

        @Override
        public String toString() {
            return "{ super={ " + super.toString() + " },\r\nDownloadProgressRunnable={, name='" + name
                    + "', assetDescriptor=" + descriptor + "}}";
        }

        public final boolean doStateChange() {
            DownloadThread.handleStateChange(data.thread);
            return true;
        }

        /**
         * The percent is clamped to 100 because D is capped at n. For example, D=750 and n=1000
         * give 75. With a step of 25 and a last reported 50, 75 is reported and stored. With n=0
         * the division gives NaN, which casts to 0, so nothing is reported. A step of 100 or more
         * turns stepped reports off.
         */
        public final boolean doReplaceableProgress() {
            double total = data.file.n();
            int percent = (int) (Math.min(data.file.D(), total) * 100.0 / total);
            boolean updated;
            // Only report when the percentage crosses the configured step
            if (DownloadConfig.getProgressStep(state.config) < 100 && percent > 0
                    && percent % DownloadConfig.getProgressStep(state.config) == 0) {
                int lastPercent = DownloadThread.getLastPercent(data.thread).get();
                if (percent - lastPercent >= DownloadConfig.getProgressStep(state.config)) {
                    // Only the thread whose compareAndSet wins reports a given crossing. A
                    // concurrent update that moved lastPercent makes this one fall back to a
                    // replaceable update.
                    updated = DownloadThread.getLastPercent(data.thread).compareAndSet(lastPercent, percent);
                } else {
                    updated = false;
                }
            } else {
                updated = false;
            }
            // A step crossing is sent as non-replaceable, which also refreshes the thread's last
            // progress time. Every other update stays replaceable.
            doSegmentProgress(!updated);
            return true;
        }

        /**
         * Sends with success false, and only when the thread says progress should be reported. The
         * file state is updated either way.
         */
        public final boolean doSegmentUpdate() {
            data.file.Z(CommonUtil.getAppContext(), data.progress);
            if (DownloadThread.shouldReportProgress(data.thread)) {
                sendProgressUpdate(data.file, false, false);
            }
            return true;
        }

        public static class Result<T> {
            public Throwable error;
            public T value;

            /**
             * Only the value is stored; the key is not kept on the result.
             */
            public Result(ActiveSegment key, T value) {
                this.value = value;
            }

            public T getValue() {
                return value;
            }
        }
    }

    /**
     * Identifies a queued download message by record id and message type.
     */
    public static class ActiveSegment {
        public final int recordId;
        public final int priority;

        public ActiveSegment(int recordId, int priority) {
            this.recordId = recordId;
            this.priority = priority;
        }

        public ActiveSegment(ActiveSegment segment) {
            this(segment.recordId, segment.priority);
        }

        public boolean isReplaceable() {
            return priority == 9;
        }

        /**
         * Decides whether this message must wait for another queued one. Types -1, 0, 7 and 10
         * never wait. Type 8 waits only for a type 10 of the same record, and type 9 only for a
         * type 8 of the same record. Type 20 waits for types 7, 8, 9, 10 and 30 of any record, and
         * type 30 for types 7, 8, 9 and 10 of any record. Any other type throws, so a new message
         * type must be added here before it is queued.
         */
        public boolean conflictsWith(ActiveSegment other) {
            switch (priority) {
                case -1:
                case 0:
                case 7:
                case 10:
                    return false;
                case 8:
                    return other.priority == 10 && other.recordId == recordId;
                case 9:
                    return other.priority == 8 && other.recordId == recordId;
                case 20:
                    return other.priority == 8
                            || other.priority == 9
                            || other.priority == 10
                            || other.priority == 7
                            || other.priority == 30;
                case 30:
                    return other.priority == 8
                            || other.priority == 9
                            || other.priority == 10
                            || other.priority == 7;
                default:
                    throw new IllegalArgumentException("Not  A DownloadMessage Type");
            }
        }

        /**
         * True for types 8, 9, 20, 30 and any unlisted value.
         */
        public boolean isActive() {
            return priority != -1 && priority != 0 && priority != 7 && priority != 10;
        }

        /**
         * Only a replaceable message (type 9) can be demoted. It becomes a type 8 for the same
         * record.
         */
        public ActiveSegment demoted() {
            if (priority != 9) {
                throw new IllegalArgumentException("Not a valid replacable identifier: " + priority);
            }
            return new ActiveSegment(recordId, 8);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null) return false;
            return other instanceof ActiveSegment
                    && recordId == ((ActiveSegment) other).recordId
                    && priority == ((ActiveSegment) other).priority;
        }

        /**
         * Consistent with equals. For example, recordId 3 with priority 8 gives 31*(31*17+3)+8 =
         * 16438.
         */
        @Override
        public int hashCode() {
            int result = 17;
            result = 31 * result + recordId;
            result = 31 * result + priority;
            return result;
        }

        @Override
        public String toString() {
            return "_id : " + recordId + ", Priority : " + priority;
        }
    }

    public static class BlockingDownloadListener implements EngineStateListener {
        public final DownloadUpdateListener downloader;
        public final DownloadEngine2 target;
        public VirtuosoEngineStatus status;
        public final CountDownLatch latch;

        /**
         * The status starts at 0 until the first change arrives.
         */
        public BlockingDownloadListener(CountDownLatch latch, DownloadUpdateListener downloader, DownloadEngine2 target) {
            this.downloader = downloader;
            this.target = target;
            status = new VirtuosoEngineStatus();
            this.latch = latch;
            status.setStatus(0);
        }

        public static VirtuosoEngineStatus statusOf(BlockingDownloadListener listener) {
            return listener.status;
        }

        @Override
        public void onStop() {
        }

        /**
         * Start is reported as status 1.
         */
        @Override
        public void onStart() {
            onStatusChanged(1, null);
        }

        /**
         * The stored status and the one sent out are separate objects, so the receiver never holds
         * the listener's own instance. The latch is counted down once per status change, so a
         * latch of N waits for N changes.
         */
        @Override
        public void onStatusChanged(int status, Bundle extras) {
            this.status.setStatus(status);
            this.status.setExtras(extras);
            VirtuosoEngineStatus actual = new VirtuosoEngineStatus();
            actual.setExtras(extras);
            actual.setStatus(status);
            Bundle bundle = new Bundle();
            bundle.putInt("download_update_type", 0);
            bundle.putParcelable("download_update_data", actual);
            downloader.downloadUpdate(target, 0, bundle);
            if (latch != null) {
                latch.countDown();
            }
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onCleanup() {
        }

        @Override
        public void onError() {
        }

        @Override
        public void onSettingsUpdate(Bundle settings) {
            onStatusChanged(5, settings);
        }

        @Override
        public VirtuosoEngineStatus getStatus() {
            return status;
        }
    }

    public static class ChainedDownloadListener implements DownloadListener {

        public final DownloadUpdateListener downloader;
        public final ProgressCounter progress;
        public final DownloadFlags flags;
        public final DownloadListener next;

        public ChainedDownloadListener(DownloadUpdateListener downloader, DownloadListener listener) {
            this.downloader = downloader;
            progress = new ProgressCounter();
            flags = new DownloadFlags();
            next = listener;
        }

        public ProgressCounter getProgress() {
            return progress;
        }

        public DownloadFlags getFlags() {
            return flags;
        }

        /**
         * Quota updates go only to the chained listener, and are dropped when there is none.
         */
        @Override
        public void quotaUpdate(DownloadEngine2 downloader, Bundle extra) {
            if (next != null) {
                next.quotaUpdate(downloader, extra);
            }
        }

        @Override
        public void downloadUpdate(DownloadEngine2 engine, int resultCode, Parcelable extra) {
            CnCLogger logger = com.briridor.virtuososdk.utility.logger.CnCLogger.Log;
            if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                logger.debug("secondary download update " + resultCode);
            }
            downloader.downloadUpdate(engine, resultCode, extra);
        }

        /**
         * File state is forwarded as result code 2. The force flag does not change what is sent.
         */
        @Override
        public void saveFileState(DownloadEngine2 engine, Bundle data, boolean force) {
            downloader.downloadUpdate(engine, 2, data);
        }

        @Override
        public void hlsProgressUpdate(DownloadEngine2 engine, Bundle data, boolean success) {

        }
    }
}
