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
    /**
     * Shared by every download thread. A thread gives up with 12 once its failure count reaches
     * this value.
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
    public final AtomicReference<DownloadThread> pendingThread = new AtomicReference<>(null);

    public final Object lock = new Object();

    public DownloadFlags flags = new DownloadFlags();

    public SslFactories keyStore = null;

    public ExecutorService executor;

    public VirtuosoEngineStatus engineStatus = null;

    public final List<Message> pendingMessages = new ArrayList<>();

    public EngineCallback engineCallback;
    public Bundle stateBundle = new Bundle();
    public boolean started = false;
    public long lastUpdateTime = 0L;
    public List<PendingItem> queuedItems = new ArrayList<>();
    public List<PendingItem> runningItems = new ArrayList<>();
    public long lastCheckTime = 0L;
    public HandlerThread handlerThread;
    public Handler handler;
    public CnCReentrantLock engineLock;
    public CnCReentrantLock.CnCCondition engineLockHandle;
    public CnCReentrantLock waitLock;
    public Condition waitCondition;

    public static class WorkerSlot {
        public DownloadEngine engine;
        public DownloadThread thread;

        public WorkerSlot() {}
    }

    public static final class BlockReason {
        /**
         * Codes 0 to 9 have names, and anything else reads as INVALID_BLOCK.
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
        public long limit = Long.MAX_VALUE;

        public ThroughputMeter() {}

        public ThroughputMeter(long limit) {
            this.limit = limit;
        }

        @Override
        public double resetDefaults() {
            long time = this.elapsedMs / 1000;
            if (this.elapsedMs > 0) {
                // Yields megabits per second, since bytes/1024/128 equals bytes*8/1048576, divided
                // by elapsed whole seconds. For example, 1,310,720 bytes over 10,000 ms gives
                // 1280/128/10 = 1.0. Elapsed time is cut to whole seconds first, so 9,999 ms
                // counts as 9.
                return ((this.bytes / 1024) / 128) / time;
            } else {
                return 0;
            }
        }

        public void reset() {
            elapsedMs = 0;
            bytes = 0;
        }

        /**
         * markStart must run before the first call, because lastTime starts at 0 and the first
         * interval would otherwise run from the epoch. Once elapsedMs reaches limit, both totals
         * clear and the size passed on that call is not counted. With the default Long.MAX_VALUE
         * limit it never clears on its own.
         */
        public synchronized void addBytes(long size) {
            long time = new Date().getTime();
            // once the window limit is reached the measurement starts over
            if (elapsedMs >= limit) {
                bytes = 0;
                elapsedMs = 0;
            } else {
                elapsedMs += (time - lastTime);
                bytes += size;
            }
            lastTime = time;
        }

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

        public AtomicBoolean cancelled = new AtomicBoolean(false);
        public final ReentrantLock stateLock = new ReentrantLock();
        public final Condition stateChanged = stateLock.newCondition();

        public ThroughputMeter downloadMeter = new ThroughputMeter();
        public ThroughputMeter uploadMeter = new ThroughputMeter();
        /**
         * 15,000 ms window, after which addBytes clears the totals.
         */
        public ThroughputMeter stallTimer = new ThroughputMeter(15000);
    }

    public static class DownloadThread extends Thread {
        public final BackplaneSettingsBuilder downloadRequest;
        public ClientSettings downloadHeaders;
        public final Bundle requestBundle;
        public Bundle extras;
        public final DownloadFlags control;
        public final DownloadListener downloadStore;
        public final EngineStateListener context;
        public SslFactories assetStore;

        public final DownloadUpdateListener stats;
        public final DownloadState state;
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
        public Integer abortCode = null;
        public List<Integer> killCodes = new ArrayList<>();
        public long lastActionTime = 0;
        public String contentType;
        public AtomicInteger retryCount = new AtomicInteger();
        public final Object killLock = new Object();

        public SSLSocketFactory sslSocketFactory = null;
        public volatile boolean stopRequested = false;
        public boolean cancelling = false;
        public boolean retrying;


        public final void waitBeforeRetry () {
            try {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.info("pauseDownload: Delaying before next download attempt: " + System.currentTimeMillis());
                }
                // Catching InterruptedException leaves the interrupt status cleared. An interrupt
                // only shortens the 2.5-second wait, and the retry goes ahead.
                Thread.sleep(2500);
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.info("pauseDownload: Resuming download: " + System.currentTimeMillis());
                }
            } catch (InterruptedException e) {
            }
        }

        public final long getContentLength(URLConnection c, boolean asRange) {
            if (c == null) {
                return 0;
            }

            String lengthHeader = c.getHeaderField("Content-Length");
            String rangeLengthHeader = c.getHeaderField("Content-Range");

            long rc = 0;
            long rcRange = 0;


            // Try to resolve Content-Length header
            if (!TextUtils.isEmpty(lengthHeader)) {
                // Unlike the Content-Range total, a non-numeric Content-Length is not caught and
                // throws NumberFormatException to the caller.
                rc = Long.parseLong(lengthHeader.trim());
            }

            if (!TextUtils.isEmpty(rangeLengthHeader)) {
                String[] parts = rangeLengthHeader.split("/");
                if (parts.length == 2) {
                    try {
                        rcRange = Long.parseLong(parts[1].trim());
                    }catch (NumberFormatException e) {
                        rcRange = 0;
                    }

                }
            }

            // With asRange false, the total after the slash in Content-Range wins over
            // Content-Length. Example: Content-Length 100 and "bytes 0-99/1000" give 1000, or 100
            // with asRange true. A non-numeric total such as "*" counts as 0 and keeps
            // Content-Length.
            if(!asRange && rcRange > 0){
                rc = rcRange; // prefer the range length
            }

            return rc;
        }

        public final String getFileNameFromHeader(URLConnection c) {

            String rc = null;
            String dispositionHeader = c.getHeaderField("Content-Disposition");
            if (TextUtils.isEmpty(dispositionHeader)) {
                return rc;
            }
            String fileNameDisposition = "filename=";
            int start = dispositionHeader.indexOf(fileNameDisposition);
            // A match at index 0 is not taken, so filename= must follow a disposition type.
            if (start > 0) {
                // skip the opening quote as well
                start += fileNameDisposition.length() + 1;
                if (start < dispositionHeader.length()) {
                    String fileName = dispositionHeader.substring(start).trim();
                    int end = fileName.indexOf("\""); // closing quote
                    rc = fileName.substring(0, end);
                }
            }
            return rc;
        }

        public void finish(){
            // When cancelling, the engine is not told of the pause and the reference is kept. The
            // latch is released either way.
            if (!cancelling) {
                this.context.onPause();
                engine = null;
            }
            this.doneLatch.countDown();
        }

        @Override
        @SuppressLint("NewApi")
        public void run() {
            // Each break runBody jumps to the latch countdown below, so waiters are released on
            // every path, including after a caught exception.
            runBody:
            try {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.info("c[ " + this.state.assetId + "] Download thread started");
                }
                connectivity.refresh(this.state.context);
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.info("Start run download Memory on " + this.asset.getUniqueKey() + "  " + connectivity.toString());
                }
                // Raise the system connection limit to the configured number of download threads
                int maxConn = DownloadSpec.getDefault().getDownloadThreads(this.downloadHeaders);
                configureMaxConnections(maxConn);

                // An asset already in state 11 is handed back as command 13, with no permission
                // check or download.
                if(asset.getDownloadState() == 11){
                    DownloadEngine.enqueueAssetCommand(this.engine, this.asset, 13, this);
                    break runBody;
                }

                if (context.getStatus().getState() != 0) {
                    context.onStatusChanged(0, null);
                }

                int retry = asset.getRetryCount2();

                int resultCode;
                boolean isAllowed;
                IAssetPermission permission = null;
                // are we allowed to start a download at this time
                boolean canStart = engine.canStartDownload();
                if(canStart){
                    if(CommonUtil.canDownloadAsset(asset, this.downloadRequest, this.downloadHeaders)){
                        // A new start request is sent only when the stored value is -1 or lower
                        // and a cached permission exists. Otherwise the cached permission decides.
                        if(retry <= -1 && asset.getPermission() != null){
                            try{
                                ScheduledRequestWorker.scheduleDownloadEndPermission(this.state.context);
                                ScheduledRequestWorker.scheduleDownloadRemoved(this.state.context);
                                ScheduledRequestWorker.requestSyncLock(this.state.context, "DOWNLOADER");
                                PermissionStartRequest startRequest = new PermissionStartRequest(this.asset.getDisplayName(), this.asset.getUniqueKey(), this.asset.getRetryCount());
                                startRequest.sendRequest(this.state.context, new Bundle());
                                isAllowed = startRequest.isAllowed();
                                resultCode = startRequest.getMappedResultCode();
                                permission = startRequest.getPermission();
                            } finally {
                                // Sits in finally so it pairs with the s call even when the
                                // request throws.
                                ScheduledRequestWorker.releaseSyncLock(this.state.context, "DOWNLOADER");
                            }
                        }else{
                            IAssetPermission p = this.asset.getPermission();
                            isAllowed = p.isPermitted();
                            resultCode = p.getResponseCode();
                        }
                    }else{
                        isAllowed = true;
                        resultCode = retry;
                    }
                }else{
                    // A blocked start writes a download-end row only when the stored value is 0 or
                    // more. A failed insert is logged and the block still applies.
                    if(retry>-1){
                        // record a download end request for the blocked asset
                        try{
                            ContentValues cv  = new ContentValues();
                            cv.put("assetId", this.asset.getDisplayName());
                            cv.put("uuid", this.asset.getUniqueKey());

                            cv.put("reason", "DOWNLOAD ERROR:MPD");
                            this.state.context.getContentResolver().insert(DendColumns.dendUri(state.assetId), cv);
                            ScheduledRequestWorker.scheduleDownloadEndPermission(this.state.context);

                        }catch (Exception ce) {
                            CnCLogger.Log.error("could not add a Download End Permission request for " + this.asset.getDisplayName());
                        }
                    }
                    isAllowed = false;
                    // The blocked path always reports -301, which maps to reason 19 below.
                    resultCode = -301;
                }

                // Stored before the update event below so the sent asset carries it. The switch
                // may overwrite it.
                this.asset.setPriority(resultCode);

                int originalState = this.asset.getDownloadState();

                if(permission != null){
                    this.asset.setPermission(permission);
                }

                sendUpdate(1, this.asset);

                if (!isAllowed) {

                    int reason;
                    switch (resultCode) {
                        // -301 can also come from a start request. In that case the earlier stored
                        // value is restored, otherwise it is cleared to -1.
                        case -301:
                        {
                            reason = 19;
                            if (permission !=null) {
                                this.asset.setPriority(retry);
                            } else {
                                this.asset.setPriority(-1);
                            }
                        }
                        break;

                        case -300:
                            reason = 23;
                            break;
                        case -64:
                            reason = 24;
                            break;
                        case -63:
                            reason = 520;
                            this.asset.setPriority(-1);
                            break;
                        case -62:
                            reason = 21;
                            break;
                        case -61:
                            reason = 20;
                            break;
                        // Positive codes map to the same reason as -300. Zero and any unlisted
                        // negative code map to 22.
                        default:
                            if(resultCode>0){
                                reason = 23;
                            }else{
                                reason = 22;
                            }
                            break;
                    }

                    DownloadEngine.enqueueAssetCommand(this.engine, this.asset, reason, this);
                    break runBody;
                }

                // The retry loop reads this counter but never clears it, so it starts from zero
                // for each run.
                stats.count = 0;
                stopRequested = false;
                state.observerHolder.setThrottleFactor(engine.getAllowedUsage(CommonUtil.getAppContext(), state.assetId));

                int result = tryDownloadWithRetries();
                // Usage is reported on every completed run, before any kill or permission override
                // changes the result.
                reportDataUsage(0, true);
                // a kill request overrides the download result
                if (abortRequested.get()) {
                    result = abortCode;
                }
                // Codes 7 and 518 are rewritten only while control is inactive. 518 becomes 7 when
                // the check gives 7 or 1. 7 becomes 518 when the check gives 0, the asset started
                // in state 4 and fewer than maxRetries failures were counted.
                if(result == 7 || result == 518){
                    int permResult = engine.checkPermissions();
                    if(result==518 && !control.isActive() ){
                        if(permResult == 7 || permResult == 1){
                            result=7;
                        }
                    }
                    if(result==7 && !control.isActive() && permResult == 0 && originalState == 4 && stats.count < maxRetries){
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.debug("Downloader overriding completion state due to previous repetitive network errors on asset: " + this.asset.getDisplayName());
                        }
                        result=518;
                    }
                }
                // Must come after the rewrite above, since both of its tests read isActive.
                control.reset();

                DownloadEngine.onDownloadComplete(this.engine, this.asset, result, this);

            } catch (Exception e) {
                CnCLogger.Log.error("c[ " + this.state.assetId + "] Uncaught exception in Download Thread: ", e);
            }
            doneLatch.countDown();
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("VirtuosoDownloadThread run finished");
            }
        }

        public final String prepareUrl(SegmentRecord segment, IEngVSegmentedFile file) {

            String url = segment.getSegmentUrl();
            // PREPARE URLS callback

            String newUrl = null;
            if (state.prepareObserver != null) {
                try {
                    if(segment.requiresObserver()){
                        newUrl = state.prepareObserver.prepareURLForSegment(url, segment, file);
                    }else{
                        newUrl = state.prepareObserver.prepareURL(url, segment, file);
                    }
                }catch(Exception e){
                    CnCLogger.Log.warn("Client exception caught while trying to prepare URLs with observer");
                }

                // An observer exception or an empty result keeps the original URL. A replacement
                // also becomes the segment name.
                if (!TextUtils.isEmpty(newUrl)) {
                    segment.setSegmentName(newUrl);
                    url = newUrl;

                }
            }

            return url;

        }

        public final void sendDownloadStartEvent() {
            if (!eventsEnabled) {
                return;
            }
            String connType = CommonUtil.NetworkUtil.isOnCellular(this.state.context) ? "cellular" : "wifi";
            IEngVEvent event = EventFactory.createEvent("download_start", asset.getDisplayName(), asset.getUniqueKey(), connType);
            event.setTimestamp((long) asset.getProgress());
            eventSink.addEvent(event);
        }

        public final String fixUrl(String url) {
            try {
                // A URL that already converts to a URI is returned unchanged. If the rebuild
                // throws, the input is returned as is.
                new URL(url).toURI();
                return url;
            } catch (Exception e) {
                CnCLogger.Log.warn("Illegal URL attempting to fix: " + url);
                // rebuild the URL so that the query values are encoded again
                Uri.Builder builder = new Uri.Builder();
                try {
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
                    String authority = uri.getAuthority();
                    String path = uri.getPath();
                    builder.scheme(scheme).authority(authority).path(path);
                    // Each name is kept once and getQueryParameter returns the first value, so a
                    // repeated key keeps only its first value. Decoding and then appending encodes
                    // each value exactly once. The fragment is not copied.
                    for (String name : getQueryParameterNames(uri)) {
                        builder.appendQueryParameter(name, Uri.decode(uri.getQueryParameter(name)));
                    }
                    url = builder.toString();
                    CnCLogger.Log.warn("Fixed URL: " + url);
                } catch (Exception ignored) {
                }
                return url;
            }
        }

        public final HttpURLConnection openConnection(URL url) throws IOException {
            HttpURLConnection rc;

            // The socket factory and timeouts are set before returning, while the connection is
            // not yet connected, so they still take effect.
            URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            ConnectionMonitor.attach(connection);
            rc = (HttpURLConnection) connection;
            if (rc instanceof HttpsURLConnection) {
                HttpsURLConnection secureConn = (HttpsURLConnection) rc;
                secureConn.setSSLSocketFactory(getSslSocketFactory());
            }

            rc.setConnectTimeout(DownloadSpec.getDefault().getSocketTimeout());
            rc.setReadTimeout(DownloadSpec.getDefault().getConnectionReadTimeout());
            setDefaultHeaders(rc);
            return rc;
        }

        public final int tryDownloadWithRetries(){
            String virtuosoPath;
            int result;

            retrying = false;
            boolean retry = false;
            do {
                // Log notice, except on first try
                if (retry) {
                    CnCLogger.Log.warn("Network failure -- trying again for item: " + asset.getLocalPath() + " bytes read on the previous attempt: " + stats.bytes);
                }
                // Only the third attempt, after two failures, waits 2.5 seconds. Other attempts
                // start at once.
                if (stats.count == 2) {
                    waitBeforeRetry();
                }
                stats.bytes = 0;
                result = 7;
                try {
                    result = runDownload();
                    retry = false;
                } catch (IOException e) {
                    CnCLogger.Log.warn("tryDownloadItem(): IOException: " + e.getMessage());
                    e.printStackTrace();

                    virtuosoPath = CommonUtil.StoragePaths.getVirtuosoPath(this.state.context, downloadHeaders.getCacheDirectory(), downloadHeaders.isAutoResume());
                    // An ENOENT message, or one naming the download directory, is treated as a
                    // file-access failure (8) rather than a network failure. It still counts
                    // toward the retry limit.
                    if (e.getMessage() != null && (e.getMessage().contains("ENOENT") || e.getMessage().contains(virtuosoPath))) {
                        result = 8;
                        CnCLogger.Log.warn("Blocked on file access: ", e);
                    } else {
                        // stop at once when the disk is full
                        try {
                            BandwidthMonitor bm = BandwidthMonitor.getInstance();
                            bm.refresh();
                            // With less than 8192 free, or when free space cannot be read, the
                            // download ends with 5 and does not retry.
                            if (bm.getFreeSpace() < 8192.0) {
                                CnCLogger.Log.warn("tryDownloadItem(): IOException: NO SPACE CHECK");
                                return 5;
                            }
                        } catch (Throwable t) {
                            CnCLogger.Log.error("tryDownloadFile():  IOException: got exception ", t);
                            return 5;
                        }

                    }
                    ++stats.count;
                    retry = true;
                } catch (Throwable t) {
                    CnCLogger.Log.warn("tryDownloadItem(): Network problem -- unknown error: " + t.getMessage());
                    ++stats.count;
                    retry = true;
                }

                // stats.count is kept across iterations and only run() clears it. With maxRetries
                // at 3, the third failure returns 12 even when every attempt read bytes.
                if (stats.count >= maxRetries) {
                    CnCLogger.Log.error("c[ " + this.state.assetId + "] No internet connection: connection not usable");
                    return 12;
                }
                // retry only while the previous attempt read some bytes
            } while (retry && stats.bytes > 0);
            return result;
        }

        public void configureMaxConnections(int maxConnections) {
            // These are process-wide properties, so the values apply to every HttpURLConnection in
            // the process, not just this thread. A non-numeric existing value throws
            // NumberFormatException.
            String mmc = System.getProperty("http.maxConnections");
            int existingMax = 0;
            if (!TextUtils.isEmpty(mmc)) {
                existingMax = Integer.valueOf(mmc);
            }
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.debug("checking http.maxConnections current=" + existingMax + " want=" + maxConnections);
            if (existingMax != maxConnections) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.debug("attempting to update http.maxConnections to " + maxConnections);
                System.setProperty("http.maxConnections", "" + maxConnections);
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.debug("after set the property http.maxConnections is: " + System.getProperty("http.maxConnections"));
                }
            } else {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.debug("property http.maxConnections is already good at " + existingMax);
            }
            String keepAlive = System.getProperty("http.keepAlive");
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.debug("property http.keepAlive is  " + keepAlive);
            // http.maxConnections only applies to keep-alive connections, so keep-alive is turned
            // on when it is unset or false.
            if (TextUtils.isEmpty(keepAlive) || "false".equalsIgnoreCase(keepAlive)) {
                System.setProperty("http.keepAlive", "true");
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.debug("property http.keepAlive is  now set as: " + System.getProperty("http.keepAlive"));
            }
        }

        public final Set<String> getQueryParameterNames(Uri uri) {
            Set<String> names = new HashSet<>();
            if (uri == null) {
                return names;
            }
            String[] pairs = uri.getQuery().split("&");
            if (pairs == null) {
                return names;
            }
            for (String pair : pairs) {
                String[] keyValue = pair.split("=");
                if (keyValue != null) {
                    names.add(keyValue[0]);
                }
            }
            return names;
        }

        public final void notifyWaiting() {
            asset.setStatus2(1);
            this.lastActionTime = System.currentTimeMillis();
            sendUpdate(37, asset);

        }

        public final void notifyStarted(){
            this.lastActionTime = System.currentTimeMillis();
            sendUpdate(2, asset);
        }

        public final void updateProgress(double progress) {

            // Progress is applied and queued only while b() is 1 or 9. Calls in any other state
            // are dropped.
            if (asset.getTableId() == 1 || asset.getTableId() == 9) {
                asset.setRate(progress);
                DownloadEngine.enqueueAssetUpdate(this.engine, asset, this);
            }
        }

        public final void sendUpdate(int type, Parcelable data) {
            Bundle extra  = new Bundle();
            extra.putInt("download_update_type", type);
            extra.putParcelable("download_update_data", data);
            downloadStore.downloadUpdate(engine, type, extra);
        }

        public void kill(int reason, DownloadEngine engine) {
            synchronized (killLock) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.info("c[ " + this.state.assetId + "] kill Download:  uuid -> " + asset.getUniqueKey() + " Reason -> " + reason);
                }
                // Only codes 0, 2, 15 to 18, 515, 517 and 519 are accepted. Any other code throws
                // before any state changes. Codes 16, 17 and 515 also reset a value on the asset
                // from its current level.
                if (reason != 0 && reason != 2) {
                    switch (reason) {
                        case 15:
                            //fall through
                        case 18:
                            //fall through
                        case 517:
                            //fall through
                        case 519:
                            break;
                        case 16:
                            //fall through
                        case 17:
                            //fall through
                        case 515: {
                            int level = this.asset.getType();
                            this.asset.z1(this.state.asset.getQueue2().setConnectionTimeout(level));
                        }
                            break;

                        default:
                            throw new IllegalArgumentException("Invalid kill code " + reason);
                    }
                }
                boolean wasAborted = abortRequested.get();
                // Once completion has begun, each kill is handled at once, and its code, zero
                // included, replaces abortCode.
                if (completing) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.info("c[ " + this.state.assetId + "] kill file completion already run received code " + reason);
                    }
                    killCodes.add(reason);
                    handleKillCodes(0, engine);
                    abortCode = reason;
                } else {
                    // Outside completion, only the first nonzero code becomes abortCode and later
                    // codes only join killCodes. Code 0 still sets abortRequested without setting
                    // a code.
                    if (!wasAborted) {
                        if (reason != 0) {
                            abortCode = reason;
                        }
                    }
                    killCodes.add(reason);
                    abortRequested.set(true);
                }
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.info("c[ " + this.state.assetId + "] kill Download: code -> " + abortCode);
                }
            }
        }
    }
}
