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
    public static Integer defaultLimit = 3;
    public ExecutorService executor;
    public VirtuosoEngineStatus engineStatus = null;
    public Bundle statusExtras = new Bundle();
    public final AtomicReference<DownloadThread> primaryDownloader = new AtomicReference<>(null);
    public final AtomicReference<DownloadThread> secondaryDownloader = new AtomicReference<>(null);
    public long timestamp = 0L;
    public SslFactories sslFactories = null;
    public final List<Message> pendingMessages = new ArrayList<>();
    public final Object messageLock = new Object();
    public Tracker tracker = new Tracker();
    public Handler handler;
    public DownloadState downloadState;
    public EngineController controller;
    public ConfigRegistry configRegistry;
    public NetworkMonitor.NetworkStatus networkStatus;
    public StateSource stateSource;
    public Condition condition;

    public static class ProgressCounter {
        /**
         * Only the byte total is synchronized; count and completed are plain fields with no lock.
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
        public long limit = Long.MAX_VALUE;

        public ThroughputMeter() {
            super();
        }

        public ThroughputMeter(long limitMs) {
            this.limit = limitMs;
        }

        /**
         * Returns 0.0 when nothing has been timed yet.
         */
        @Override
        public double resetDefaults() {
            final long val = elapsedMs / 1000;
            // Rate is bytes per 131072 (1024 * 128) bytes, i.e. per megabit, divided by whole
            // elapsed seconds. Example: 2,621,440 bytes over 10,000 ms gives 20 / 10 = 2.0.
            return (elapsedMs > 0) ? (bytes / (1024.0 * 128.0)) / val : 0.0;
        }

        public void reset() {
            elapsedMs = 0;
            bytes = 0;
        }

        /**
         * Call before the first addBytes; while lastTime is still 0 the first gap would be
         * measured from the epoch.
         */
        public void markStart() {
            lastTime = new Date().getTime();
        }

        /**
         * Once the window reaches limit, the next sample is dropped and the window cleared;
         * lastTime moves on either way, so the gap before the first sample of a new window is
         * never counted.
         */
        public synchronized void addBytes(long data) {
            final long timestamp = new Date().getTime();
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
        /**
         * Names cover codes 0 to 9 only; any other value, negative ones included, maps to
         * "INVALID_BLOCK".
         */
        public static String blockReasonName(int rsn) {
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
            stateChanged = stateLock.newCondition();
            downloadMeter = new ThroughputMeter();
            uploadMeter = new ThroughputMeter();
            // Samples accumulate for at most 15 s before the window clears; the other two meters
            // use Long.MAX_VALUE and are cleared only through reset().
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

        public java.util.List<Integer> killCodes = new java.util.ArrayList<Integer>();
        public SslFactories assetStore;

        public SSLSocketFactory sslSocketFactory = null;

        public volatile boolean stopRequested = false;

        public boolean cancelling = false;

        public final void handleFileCompletion(int reason, IEngVAsset asset) {
            // Convert reason over here to special codes for the HLS
            if (reason == 25 || reason == 8 || reason == 7) {
                int retry = state.asset.getQueue2().getRetryState(asset.getType());
                if (retry != 0) {
                    if (retry == 3) {
                        reason = 17;
                    } else {
                        reason = 16;
                    }
                }
            }

            CnCLogger logger = CnCLogger.Log;
            CommonUtil.CnCLogLevel level = CommonUtil.CnCLogLevel.INFO;
            if (logger.shouldLog(level)) {
                logger.info("c[ " + state.assetId + "] HandleFileCompletion (HLS): "
                    + "url -> " + asset.getLocalPath() + " uuid -> " + asset.getUniqueKey()
                    + " Reason -> " + reason + " [" + CommonUtil.CompletionReasons.reasonToString(reason) + "]");
            }

            connectivity.refresh(state.context);
            if (logger.shouldLog(level)) {
                logger.info("HandleFileCompletion Memory on " + asset.getUniqueKey() + "  " + connectivity.toString());
            }

            // A paused state or reason 517 leaves before completing is set, so nothing is reported
            // or saved.
            if (state.paused) {
                return;
            } else if (517 == reason) {
                return;
            }
            completing = true;
            // Types 1 and 9 are cast to IEngVFile, every other type to IEngVSegmentedFile; exactly
            // one of file and segFile is non-null below.
            boolean singleFile = asset.getTableId() == 1 ||
                    asset.getTableId() == 9;
            Bundle extras;
            IEngVFile file = null;
            IEngVSegmentedFile segFile = null;
            if (singleFile) {
                file = (IEngVFile) asset;
            } else {
                segFile = (IEngVSegmentedFile) asset;
            }
            switch (reason) {
                case 15:
                case 514:
                case 519:
                    int downloadState = asset.getDownloadState();
                    // File state moves to 1 only from -1 or 2; other states are kept while the
                    // file is still saved.
                    if (downloadState == -1 || downloadState == 2) {
                        updateFileState(1);
                    }
                    extras = new Bundle();
                    extras.putParcelable("virtuoso_file", asset);
                    // failure_reason is put into the bundle only after saveFileState has been
                    // called, and 519 is reported as 15.
                    downloadStore.saveFileState(engine, extras, true);
                    if (reason == 519) {
                        reason = 15;
                    }
                    extras.putInt("failure_reason", reason);
                    break;
                case 16:
                case 515:
                    reportError(reason);
                    extras = new Bundle();
                    extras.putParcelable("virtuoso_file", asset);
                    // 515 is reported to the listener as 16 with the remote-removal flag, while
                    // reportError above received the raw 515.
                    if (reason == 515){
                        reason = 16;
                        extras.putBoolean("INTERNAL_FILE_REMOVED_REMOTE",true);
                    }
                    extras.putInt("failure_reason", reason);
                    downloadStore.downloadUpdate(engine, 16, extras);
                    break;
                case 1:
                case 4:
                case 5:
                case 14:
                case 25:
                case 26:
                    // expected unavailable stuff
                    reportError(reason);
                    updateFileState(1);

                    extras = new Bundle();
                    extras.putInt("failure_reason", reason);
                    extras.putParcelable("virtuoso_file", asset);
                    this.context.onStatusChanged(4, extras);
                    return;
                case 2:
                    // Reason 2 wakes waiting threads and raises status 2 without reporting an
                    // error or changing file state.
                    notifyWaiting();
                    extras = new Bundle();
                    extras.putInt("failure_reason", reason);
                    extras.putParcelable("virtuoso_file", asset);
                    this.context.onStatusChanged(2, extras);
                    return;
                case 3:
                    reportError(reason);
                    updateFileState(1);
                    extras = new Bundle();
                    extras.putInt("failure_reason", reason);
                    extras.putParcelable("virtuoso_file", asset);
                    this.context.onStatusChanged(4, extras);
                    // stopRequested is consumed here; a resume follows only when
                    // checkPermissions() returns 0.
                    if (stopRequested) {
                        stopRequested = false;
                        if (engine.checkPermissions() == 0) {
                            this.context.onResume();
                            return;
                        }
                    }
                    return;
                case 22:
                    updateFileState(1);
                    extras = new Bundle();
                    extras.putInt("failure_reason", reason);
                    extras.putParcelable("virtuoso_file", asset);
                    this.context.onStatusChanged(4, extras);
                    // Unlike case 3, this case resumes without checking permissions.
                    this.context.onResume();
                    return;
                case 18:
                    reportError(reason);
                    updateFileState(1);
                    extras = new Bundle();
                    extras.putParcelable("virtuoso_file", asset);
                    // State is saved before failure_reason is added, and status 6 is raised
                    // instead of 4.
                    downloadStore.saveFileState(engine, extras, true);
                    extras.putInt("failure_reason", reason);
                    this.context.onStatusChanged(6, extras);
                    return;
                case 19:
                case 20:
                    // not continuing for this file
                    reportError(reason);
                    // These reasons stop this file: its status is set from the reason and status 4
                    // is raised, with no state change to 1.
                    asset.J(toStatusCode(reason, false));
                    extras = new Bundle();
                    extras.putInt("failure_reason", reason);
                    extras.putParcelable("virtuoso_file", asset);
                    this.context.onStatusChanged(4, extras);
                    return;
                case 7:
                case 12:
                    asset.J(toStatusCode(reason, false));
                    extras = new Bundle();
                    extras.putInt("failure_reason", reason);
                    extras.putParcelable("virtuoso_file", asset);
                    this.context.onStatusChanged(4, extras);
                    NetworkInfo activeNet = ((ConnectivityManager) state.context.getSystemService(
                            Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    if (activeNet != null && activeNet.isConnected()) {
                        // See if the framework is blocking although the network is present
                        if (DownloadEngine.getConnectionMonitor(engine) == null || DownloadEngine.getConnectionMonitor(engine).isConnected()) {
                            // This branch is reached only with an active, connected network, so
                            // the recency test decides: within 30 s of the engine's last recorded
                            // change an internal resume through onCleanup is tried; after that the
                            // Wi-Fi is reset and the error reported.
                            if (!activeNet.isConnected()
                                    && !activeNet.isAvailable()
                                || (System.currentTimeMillis() - DownloadEngine.getLastChanged(engine) <= 30000L)) {
                                if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                    logger.debug("Completion with network block and working network - trying internal resume");
                                }
                                this.context.onCleanup();
                                return;
                            }
                            if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                logger.debug("Long term network availability issue - requesting wifi reset on eng file");
                            }

                            // Try to reset the wifi to try and resolve this issue
                            WifiResetter.reset();
                        } else {
                            // The monitor reports no connection although Android does: onCleanup
                            // runs only when checkPermissions() returns 0, and this path returns
                            // without reportError either way.
                            if (activeNet.isConnected() && engine.checkPermissions() == 0) {
                                if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                    logger.debug("Completion with network block and available network - trying internal resume");
                                }
                                this.context.onCleanup();
                            }
                            return;
                        }
                    } else if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        logger.debug("Completion with network block and unavailable network - no action taken");
                    }
                    reportError(reason);
                    return;
                case 6:
                case 8:
                case 9:
                case 10:
                case 27:
                case 518:
                    reportError(reason);
                    // Listener sees 518 as 7, while the status code and reportError use the raw
                    // 518.
                    int reportedReason = reason == 518 ? 7 : reason;
                    asset.J(toStatusCode(reason, false));
                    extras = new Bundle();
                    extras.putInt("failure_reason", reportedReason);
                    extras.putParcelable("virtuoso_file", asset);
                    // These failures go to onSettingsUpdate rather than onStatusChanged.
                    this.context.onSettingsUpdate(extras);
                    return;
                case 21:
                case 23:
                case 24:
                    reportError(reason);
                    asset.J(toStatusCode(reason, false));
                    extras = new Bundle();
                    extras.putInt("failure_reason", reason);
                    extras.putParcelable("virtuoso_file", asset);
                    this.context.onSettingsUpdate(extras);
                    return;
                case 520:
                    reportError(reason);
                    updateFileState(1);
                    // 520 is reported and stored as 23, after reportError has already received
                    // 520.
                    reason = 23;
                    asset.J(toStatusCode(23, false));
                    extras = new Bundle();
                    extras.putInt("failure_reason", reason);
                    extras.putParcelable("virtuoso_file", asset);
                    this.context.onSettingsUpdate(extras);
                    return;
                case 0:
                case 13:
                case 17:
                    if (reason == 13) {
                        logger.error("Expired File should not have appeared in the downloader - marking as complete");
                    }
                    if (singleFile) {
                        // A file name without a plausible extension and no value set yet
                        // takes the captured content type
                        int extension_position = file.getFileName().lastIndexOf(".");
                        int extension_length = file.getFileName().length() - extension_position;
                        if (
                                (extension_length > 5 || extension_length < 2)
                                        && TextUtils.isEmpty(file.f2())
                                        && !TextUtils.isEmpty(contentType)
                                ) {
                            file.O(this.contentType);
                        }
                    }
                    asset.setPaused(false);
                    // Status 10 marks a normal finish (reason 0); 13 and 17 are stored as 11, and
                    // only reason 0 sends the complete event.
                    asset.setStatus2((reason == 0) ? 10 : 11);
                    if (!singleFile) {
                        // Segmented files copy o1() into o2() before the completion update.
                        segFile.setSegmentCount(segFile.getQualityLevel());
                    }
                    if (reason == 0)
                        sendCompleteEvent(reason);
                    sendUpdate(3, asset);
                    this.context.onStart();
                    return;
                default:
                    return;
            }
            // Only cases 15, 514, 519, 16 and 515 break out to reach this; every other case
            // returns on its own, and default returns without reporting anything.
            this.context.onStatusChanged(1, extras);
        }

        /**
         * No-op unless eventsEnabled. Codes reach here raw, so values such as 20, 21, 24, 26, 27,
         * 518 and 520 fall to default and go out with no description.
         */
        public final void reportError(long code) {
            if (!eventsEnabled) {
                return;
            }
            String net = "wifi";
            // Any result other than cellular, including no network at all, is tagged "wifi".
            if (CommonUtil.NetworkUtil.isOnCellular(state.context)) {
                net = "cellular";
            }
            String tag = null;
            final IEngVEvent evt = EventFactory.createTaggedEvent("download_error",
                    asset.getDisplayName(), asset.getUniqueKey(), net);
            evt.setTimestamp((long) asset.getProgress());
            switch ((int) code) {
                case 0:
                    tag = "Download Complete: Downloader(" + Long.toString(code) + ")";
                    break;
                case 1:
                    tag = "Blocked Cell: Downloader(" + Long.toString(code) + ")";
                    break;
                case 2:
                    tag = "Blocked On Paused Engine: Downloader(" + Long.toString(code) + ")";
                    break;
                case 3:
                    tag = "Blocked Battery: Downloader(" + Long.toString(code) + ")";
                    break;
                case 4:
                    tag = "Blocked On Headroom: Downloader(" + Long.toString(code) + ")";
                    break;
                case 5:
                    tag = "Blocked On Storage: Downloader(" + Long.toString(code) + ")";
                    break;
                case 6:
                    tag = "HTTP Error: Downloader(" + Long.toString(code) + ")";
                    break;
                case 7:
                    tag = "Network Error: Downloader(" + Long.toString(code) + ")";
                    break;
                case 8:
                    tag = "Error On File: Downloader(" + Long.toString(code) + ")";
                    break;
                case 9:
                    // Code 9 carries the asset path as its description, or a fallback string built
                    // from "Unknown" when the path is empty, and is sent here without a tag.
                    String description = assetPath.isEmpty()
                            ? VirtuosoEvent.describeInvalidMime("Unknown", "Unknown", new ArrayList<>())
                            : assetPath;
                    evt.setEventId(description);
                    eventSink.buildUri(evt);
                    return;
                case 10:
                    tag = "Invalid Size: Downloader(" + Long.toString(code) + ")";
                    break;
                case 12:
                    tag = "Blocked Max Errors: Downloader(" + Long.toString(code) + ")";
                    break;
                case 13:
                case 17:
                    tag = "Asset Expired: Downloader(" + Long.toString(code) + ")";
                    break;
                case 14:
                    tag = "Blocked Unknown: Downloader(" + Long.toString(code) + ")";
                    break;
                case 15:
                    tag = "Asset Priority Change: Downloader(" + Long.toString(code) + ")";
                    break;
                case 16:
                    tag = "Asset Removed: Downloader(" + Long.toString(code) + ")";
                    break;
                case 18:
                    tag = "Blocked Authentication: Downloader(" + Long.toString(code) + ")";
                    break;
                case 19:
                    tag = "Blocked On Max Downloads: Downloader(" + Long.toString(code) + ")";
                    break;
                case 23:
                    tag = "Blocked on External: Downloader(" + Long.toString(code) + ")";
                    break;
                case 512:
                    tag = "Start Code: Downloader(" + Long.toString(code) + ")";
                    break;
                case 513:
                    tag = "HTTP Retry: Downloader(" + Long.toString(code) + ")";
                    break;
                case 514:
                    tag = "Asset Sanity Check Failure: Downloader(" + Long.toString(code) + ")";
                    break;
                case 515:
                    tag = "Asset Removed Completely: Downloader(" + Long.toString(code) + ")";
                    break;
                default:
                    // Other codes are sent without a description
                    eventSink.buildUri(evt);
                    return;
            }
            // Tags embed the numeric code, e.g. code 7 yields "Network Error: Downloader(7)".
            evt.setEventId(tag);
            eventSink.buildUri(evt);
        }

        public void setExtras(Bundle b) {
            this.extras = b;
        }
    }
}
