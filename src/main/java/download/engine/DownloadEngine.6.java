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

    public static Integer defaultLimit = 3;
    public ExecutorService executor;
    public VirtuosoEngineStatus engineStatus = null;
    public Bundle stateBundle = new Bundle();
    public final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);
    public boolean enabled = false;
    public long lastTimestamp = 0L;
    public ServiceClient client = null;
    public final Object lock = new Object();
    public List<PendingItem> pendingItems = new ArrayList<>();
    public List<PendingItem> queuedItems = new ArrayList<>();
    public Bundle extras = null;
    public DownloadFlags flags = new DownloadFlags();
    public ProgressCounter progress = new ProgressCounter();
    public long lastUpdateTime = 0L;
    public Handler handler;
    public DownloadState state;
    public EngineContext engineContext;
    public AssetStore assetStore;
    public SettingsManager.Listener settingsListener;
    public EngineSettings engineSettings;
    public CnCReentrantLock engineLock;
    public CnCReentrantLock.CnCCondition lockHolder;
    public Condition lockCondition;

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
        public final ReentrantLock stateLock = new ReentrantLock();
        public final Condition stateChanged = stateLock.newCondition();
        public ThroughputMeter downloadMeter = new ThroughputMeter();
        public ThroughputMeter uploadMeter = new ThroughputMeter();
        public ThroughputMeter stallTimer = new ThroughputMeter(15000L);
    }

    public static class DownloadFlags {
        public volatile boolean active = false;

        public int retries = 0;
        public int count = 0;

        /**
         * All fields reset under the same lock, so no caller sees active cleared while the
         * counters still hold old values.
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
         * Valid codes are 0 to 9; any other value gives "INVALID_BLOCK".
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

    public static class DownloadThread extends Thread {
        public String contentType;
        public boolean retrying;
        public AtomicInteger attemptCount = new AtomicInteger();
        public AtomicBoolean abortRequested = new AtomicBoolean(false);
        public boolean completing = false;
        public Integer abortCode = null;
        public List<Integer> killCodes = new ArrayList<>();
        public long lastActionTime = 0L;
        public AtomicInteger retryCount = new AtomicInteger();
        public final Object killLock = new Object();
        public boolean aborted = false;
        public SSLSocketFactory sslSocketFactory = null;
        public volatile boolean stopRequested = false;
        public boolean cancelling = false;
        public boolean eventsEnabled;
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

        public final void runSegmentedDownload(IEngVSegmentedFile segmentedFile, int mstatus,
                                               CountDownLatch doneSignal) throws IOException {
            int segmentCount = segmentedFile.getQualityLevel();
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("Segmented asset has segment count of:  "
                                + segmentCount);
                }
            // Only assets where m2() is 8 with fewer than 8 segments, or where b() is 10, take
            // this sequential path; every other asset goes to SegmentDownloader, which receives
            // the same latch to count down.
            if ((segmentedFile.getSegmentCount() == 8 && segmentCount < 8) || segmentedFile.getTableId() == 10) {
                segmentedFile.n1();
                aborted = true;
                attemptCount.set(0);
                AtomicBoolean abort = new AtomicBoolean(false);

                SegmentIterator iterator = null;
                try {
                    // This first bit is just to prefetch segment sizes for segments with unknown length
                    try {
                        iterator = segmentedFile.queryPendingSegments(state.context);
                        while (iterator.hasNext()) {
                            ISegment parent = iterator.next();
                            if (parent == null) {
                                break;
                            }
                            if (parent instanceof SegmentRecord) {
                                SegmentRecord record = (SegmentRecord) parent;

                                record.setBitrate(2);
                                prefetchSegmentSize(record, segmentedFile);
                            }
                        }
                    } catch (Exception e) {
                        CnCLogger.Log.warn("Encountered issue while iterating segments in low segment count asset to prefetch sizes: " + e.getMessage());
                    } finally {
                        if (iterator != null) {
                            iterator.close();
                        }
                    }

                    while (true) {
                        SegmentRecord parent = segmentedFile.createSegmentList(CommonUtil.getAppContext());
                        if (parent != null) {
                            int lstatus = 0;

                            // 516 signals a throughput drop; the fragment is retried
                            do {
                                if (lstatus == 516) {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.debug("fragment download returned THROUGHPUT_DROP");
                                    }
                                }
                                lstatus = downloadFragment(segmentedFile, parent, mstatus, abort);
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                    CnCLogger.Log.debug("fragment download returned  mstatus: " + attemptCount.get() + " fstatus: " + lstatus);
                                }
                                if (this.abortRequested.get()) {
                                    lstatus = abortCode;
                                }
                            } while (lstatus == 516);

                            // From here attemptCount holds the status of the last fragment, not a
                            // count, and the finally block logs it as mstatus.
                            attemptCount.set(lstatus);

                            if (lstatus == 0) {
                                segmentedFile.K(parent.getSegmentIndex());
                                continue;
                            }
                            // Any nonzero status ends the loop after this fragment, so the
                            // remaining segments are not attempted and the last status stays in
                            // attemptCount.
                            abort.compareAndSet(false, true);
                        }
                        // The stats count is reset whether the loop ended normally or after a
                        // failed fragment.
                        this.stats.count = 0;
                        break;
                    }
                } catch (Exception e) {
                    CnCLogger.Log.error("exception on fragment ", e);
                } finally {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.debug("worker finished with abort " + abort.get() + " mstatus: " + attemptCount.get());
                    }

                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                        CnCLogger.Log.verbose("Signalling complete");
                    }
                    // Counting down in finally releases the waiter on every outcome of the
                    // sequential path, including exceptions thrown while downloading.
                    doneSignal.countDown();
                }
            } else {
                // Larger assets use the batched downloader.
                SegmentDownloader downloader = new SegmentDownloader(segmentedFile, mstatus, doneSignal);
                downloader.startDownload();
            }
        }

        public final void processFragment(IEngVSegmentedFile segmentedFile, SegmentRecord fragment) {
            DownloadEngine.processSegments(engine, segmentedFile, fragment, this);
        }

        public final void logResponseHeaders(String label, Set<Map.Entry<String, List<String>>> headerSet) {
            // The text is built only when this log level is enabled, avoiding the string work
            // otherwise.
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                StringBuilder builder = new StringBuilder();
                builder.append(label);
                builder.append(":\r\n");
                for (Map.Entry<String, List<String>> h : headerSet) {
                    builder.append("\t");
                    builder.append(h.getKey());
                    builder.append(":[\r\n");
                    List<String> list = h.getValue();
                    for (String value : list) {
                        builder.append("\t\t");
                        builder.append(value);
                        builder.append("\r\n");
                    }
                    builder.append("]\r\n");
                }

                CnCLogger.Log.info(builder.toString());
            }
        }

        // apply default headers
        public void setDefaultHeaders(HttpURLConnection connection) {
            // Asking for identity encoding keeps the body uncompressed, so Content-Length
            // describes the bytes actually received.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Connection","Keep-Alive");
        }

        public void applyBundleHeaders(HttpURLConnection connection, Bundle bundle) {
            // A null bundle adds no headers.
            if (bundle != null) {
                // Apply any headers.
                Set<String> keys = bundle.keySet();
                for (String k : keys) {
                    setHeader(connection, k, bundle.getString(k));
                }
            }
        }

        public void setHeader(HttpURLConnection connection, String key, String value) {
            connection.setRequestProperty(key, value);
        }

        public void setPaused(boolean paused) {
            this.cancelling = paused;
        }

        public final boolean validateMimeType(SegmentRecord record, IEngVAsset asset, String fstatus) {
            // Raw records and a missing content type skip the check entirely.
            if (record.isRaw()) {
                return true;
            } else if (TextUtils.isEmpty(fstatus)) {
                return true;
            }

            int assetType = record.getState();
            int fileType = -1; // Start invalid
            if (asset instanceof IEngVSegmentedFile) {
                fileType = ((IEngVSegmentedFile) asset).getSegmentCount();
            }

            ArrayList<String> cloudMimeExceptions = new ArrayList<String>();
            boolean valid;

            // Locale.US keeps lowercasing independent of the device locale, so the fixed lowercase
            // MIME strings below always match.
            String lc = fstatus.toLowerCase(Locale.US); // lowercase to catch any potential rogue server config

            // Generic binary types are accepted for every segment type.
            if (lc.contains("application/binary") ||
                    lc.contains("binary/octet-stream") ||
                    lc.contains("application/octet-stream")) {
                valid = true;
            } else {
                // The exception list gathers each type this record was checked against, for the
                // settings lookup and the warning text.
                cloudMimeExceptions.add("application/binary");
                cloudMimeExceptions.add("binary/octet-stream");
                cloudMimeExceptions.add("application/octet-stream");
                switch (assetType) {
                    case 2:
                    case 3:
                        valid = lc.contains("audio/") ||
                                lc.contains("video/") ||
                                lc.contains("text/vtt") ||
                                lc.contains("application/ttml+xml");
                        // Fall back to any additional allowed types from the settings
                        if (!valid) {
                            cloudMimeExceptions.add("audio/");
                            cloudMimeExceptions.add("video/");
                            cloudMimeExceptions.add("text/vtt");
                            cloudMimeExceptions.add("application/ttml+xml");
                            // The settings fallback is used only when the asset is an
                            // IEngVSegmentedFile; otherwise the record stays invalid.
                            if (fileType != -1) {
                                valid = connectionInfo.getSettings().isAllowedMimeType(fileType, assetType, fstatus, cloudMimeExceptions);
                            }
                        }
                        break;
                    case 4:
                    case 5: {
                        valid = MimeTypeUtil.isImageType(fstatus, cloudMimeExceptions);
                        // If it doesn't pass this check, we check against any additional allowed types from the settings
                        if (!valid && fileType != -1) {
                            valid = connectionInfo.getSettings().isAllowedMimeType(fileType, assetType, fstatus, cloudMimeExceptions);
                        }
                        break;
                    }
                    // Segment types other than 2 to 5 are never checked.
                    default:
                        valid = true;
                        break;
                }
            }

            if (!valid) {
                boolean accepted = true;
                if (!lc.contains("text/html") && !lc.contains("text/xml")) {
                    // Other mismatches are accepted, but a warning event is sent once
                    if (this.flagAtomic.compareAndSet(false, true)) {
                        String bearer = CommonUtil.NetworkUtil.isOnCellular(state.context) ? "cellular" : "wifi";
                        IEngVEvent event = EventFactory.createTaggedEvent("download_warning", asset.getDisplayName(), asset.getUniqueKey(), bearer);
                        event.setTimestamp((long) asset.getProgress());
                        event.setEventId(VirtuosoEvent.describeInvalidMime(record.getUrl(), fstatus, cloudMimeExceptions));
                        this.eventSink.buildUri(event);
                    }
                } else {
                    // HTML or XML content is rejected
                    accepted = false;
                }

                if (!accepted) {
                    // get warning message to save for later
                    synchronized (this.assetPath) {
                        // Only the first rejection message is kept.
                        if (this.assetPath.isEmpty()) {
                            this.assetPath = VirtuosoEvent.describeInvalidMime(record.getUrl(), fstatus, cloudMimeExceptions);
                        }
                    }
                }

                CnCLogger.Log.error("[parent: "+record.getParentId()+", id: "+record.getId()+"] Returning MIME-MISMATCH for " +
                        "fragment of type " + FileSegmentTypes.segmentTypeName(record.getState()) + " " +
                        "with " + fstatus);
                // After this, false is returned only for HTML or XML content; other mismatches
                // pass.
                valid = accepted;
            }

            return valid;
        }

        /**
         * Uses action 1, so a reason of 0 maps to 18 rather than 15, 16 or 17.
         */
        public final int defaultKillCode(int i) {
            return toKillCode(i, 1);
        }

        /**
         * After this, engine, asset, connectivity and connectionInfo are null, so any method that
         * uses them must not run later on this thread.
         */
        public void clearReferences() {
            this.engine = null;
            this.asset = null;
            this.connectivity = null;
            this.connectionInfo = null;
        }

        public final void handleKillCodes(int fstatus, DownloadEngine engine) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("c[ " + state.assetId + "] ++ handleKillCodes");
            }

            // Returning early here leaves killCodes untouched, so they are still pending on the
            // next call.
            if (state.paused || fstatus == 517) {
                return;
            }

            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.info("c[ " + state.assetId + "] handleKillCodes:  size -> " + killCodes.size());
            }

            // A code matching the current status is dropped from the head of the list, except when
            // the list holds only a single 0 and the status is also 0, which keeps the completion
            // code so it is still handled below.
            if (!killCodes.isEmpty() && killCodes.get(0) == fstatus) {
                // Keep a lone completion code in place; otherwise drop the top of the stack.
                if (!(killCodes.size() == 1 && fstatus == 0
                        && killCodes.get(0) == 0)) {
                    killCodes.remove(0);
                }
            }

            // Codes run in list order. Only 0, 2, 15, 16, 17, 18, 515 and 519 are handled; any
            // other code throws before killCodes is cleared.
            for (int status : killCodes) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.info("c[ " + state.assetId + "] handlecode:  " + status);
                }

                switch (status) {
                case 0:
                    if (engine.isPaused()) {
                        engine.cleanup();
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                            CnCLogger.Log.info("c[ " + state.assetId + "] requesting resume");
                        }
                    } else {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                            CnCLogger.Log.info("c[ " + state.assetId + "] kill code on complete, do nothing");
                        }
                    }

                    break;
                case 2:
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.info("c[ " + state.assetId + "] setting paused state");
                    }

                    engine.setStatus(2);
                    break;
                case 18:
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.info("c[ " + state.assetId + "] setting paused state");
                    }
                    engine.setStatus(6);
                    break;
                case 16:
                case 17:
                case 515:
                    // Nothing is reported when the asset is no longer in the manager.
                    if (state.asset.get(this.asset.getType()) != null) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                            CnCLogger.Log.info("c[ " + state.assetId + "] download thread completed remove requested");
                        }
                        Bundle failureData = new Bundle();
                        if (status == 17) {
                            // For 17 the asset is updated and saved before the failure update goes
                            // out, so listeners see the stored state.
                            this.asset.setPaused(false);
                            this.asset.setStatus2(11);
                            Bundle revokeData = new Bundle();
                            // Persist the file update to the store.
                            revokeData.putParcelable("virtuoso_file", this.asset);
                            this.downloadStore.saveFileState(engine, revokeData, true);
                        }
                        failureData.putParcelable("virtuoso_file", this.asset);
                        // 515 is reported as failure reason 16, with an extra flag marking the
                        // removal as remote.
                        failureData.putInt("failure_reason", status == 515 ? 16 : status);
                        if (status == 515) {
                            failureData.putBoolean("INTERNAL_FILE_REMOVED_REMOTE", true);
                        }
                        this.downloadStore.downloadUpdate(engine, 16, failureData);
                   } else {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                            CnCLogger.Log.info("c[ " + state.assetId + "] download thread completed remove requested - file not found");
                        }
                    }

                    break;
                case 15:
                case 519:
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.info("c[ " + state.assetId + "] do nothing");
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Invalid kill code " + status);
                }
            }

            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("c[ " + state.assetId + "] handleKillCodes clear");
            }

            killCodes.clear();
        }

        public final synchronized void reportDataUsage(int usage, boolean report) {
            // Usage accumulates between flushes; calls of 100 and 250 within the window send 350
            // on the next flush.
            this.state.errorCount += usage;

            // toSeconds truncates, so 30.9 s reads as 30 and is not over the limit; a flush needs
            // at least 31 s since lastUpdate unless report is true. nanoTime is monotonic, so
            // clock changes do not affect the interval.
            long delayedTime = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - this.state.lastUpdate);
            if (delayedTime > 30L || report) {
                this.state.lastUpdate = System.nanoTime();
                final int actualUsage = this.state.errorCount;

                // The total is cleared before the listener check, so usage gathered while no
                // listener is set is dropped rather than kept.
                this.state.errorCount = 0;

                final DownloadListener listener = this.state.flags;
                if (listener == null) {
                    CnCLogger.Log.warn("Cannot send a quota update, observer removed!");
                    return;
                }
                // The listener is called on a new thread so this synchronized method does not wait
                // on it; actualUsage fixes the amount sent.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle usageData = new Bundle();
                        usageData.putInt("bearer", 2);
                        usageData.putInt("bearer_action", 1);
                        usageData.putInt("bearer_data_usage", actualUsage);
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.debug("Sending cell quota update: " + actualUsage);
                        }
                        listener.quotaUpdate(DownloadThread.getEngine(DownloadThread.this), usageData);
                    }
                });
                t.start();
            }
        }

        public final void prefetchSegmentSize(SegmentRecord record, IEngVSegmentedFile file) {
            // Skipped when the size is already known or the record is raw, so only unknown sizes
            // cost a HEAD request.
            if (record.getEndTime() > 0.0 || record.isRaw()) {
                return;
            }

            HttpURLConnection connection = null;
            try {
                String streamUrl = prepareUrl(record, file);
                URL sourceUrl = new URL(streamUrl);

                connection = openConnection(sourceUrl);
                // Headers are applied from extras, then the asset, then the record;
                // setRequestProperty replaces an earlier value for the same key, so record headers
                // win.
                applyRequestBundle(connection, extras);
                applyRequestBundle(connection, this.asset.getExtras());
                applyRequestBundle(connection, record.getHeaders());

                connection.setRequestMethod("HEAD");

                connection.connect();
                int fState = ConnectionUtil.getResponseCode(connection);
                // Only a 2xx response sets the size and queues the segment update; other statuses
                // leave the record unchanged.
                if (200 <= fState && fState < 300) {
                    long length = getContentLength(connection, true);
                    record.setEndTime(length);

                    engine.queueSegmentUpdate((IEngVSegmentedFile) this.asset, record, this);
                }
            } catch (Exception e) {
                CnCLogger.Log.warn("Encountered issue while trying to prefetch size on low segment count asset: " + e.getMessage());
            } finally {
                // The connection is released on every path, including failures, which are only
                // logged.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        public final void applyRequestBundle(HttpURLConnection connection, Bundle bundle) {
            applyBundleHeaders(connection, bundle);
        }

        public final void sendCompleteEvent(int i) {
            // When events are disabled, no completion event is built.
            if (!this.eventsEnabled) {
                return;
            }
            String bearer = CommonUtil.NetworkUtil.isOnCellular(state.context) ? "cellular" : "wifi";
            IEngVEvent event = EventFactory.createTaggedEvent("download_complete", this.asset.getDisplayName(),
                    this.asset.getUniqueKey(), bearer);
            event.setTimestamp((long) this.asset.getProgress());
            // asset_duration is added only for segmented assets.
            if (this.asset instanceof ISegmentedAsset) {
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("asset_duration", "" + ((ISegmentedAsset) this.asset).getLastModified());
                event.setParameters(parameters);
            }
            this.eventSink.buildUri(event);
        }

        public boolean isAborted() {
            // Reports state.paused, the same flag that makes handleKillCodes return early;
            // setPaused does not change it.
            return this.state.paused;
        }

        public CountDownLatch getCompletionLatch() {
            return doneLatch;
        }

        // Sets the asset's status and notifies.
        public final void updateFileState(int errorCode) {
            this.asset.setStatus2(errorCode);
            notifyStarted();
        }

        // Maps a failure reason and the requested action to a kill code.
        public final int toKillCode(int i, int flags) {
            switch (i) {
                case 0:
                    if (flags == 2) {
                        return 15;
                    }
                    if (flags == 3) {
                        return 16;
                    }
                    if (flags == 4) {
                        return 17;
                    }
                    break;
                case 1:
                    return 1;
                case 2:
                    return 3;
                case 3:
                    return 4;
                case 4:
                    return 5;
                case 5:
                    return 2;
                case 6:
                    break;
                case 7:
                    return 7;
                case 8:
                    return 19;
                default:
                    return 14;
            }
            return 18;
        }

        public void requestStop() {
            this.stopRequested = true;
        }
    }
}
