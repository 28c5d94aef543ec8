package download.engine;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import app.download.api.AssetRepository;
import app.download.api.ConfigRegistry;
import app.download.api.SegmentRecord;
import app.download.api.SegmentedAssetManager;
import app.download.api.VirtuosoEventQueue;
import app.filewatch.NetworkMonitor;
import app.filewatch.StateSource;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import javax.net.SocketFactory;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocketFactory;
import net.http.HttpConnections;
import net.ralmero.keystore.SslFactories;

public final class DownloadEngine implements DownloadEngine2, EngineStateListener, RejectedExecutionHandler {
    public SchedulerHandler scheduler;
    public VirtuosoEngineStatus engineStatus = null;
    public Bundle statusBundle = new Bundle();
    public final AtomicReference<DownloadThread> activeDownloader = new AtomicReference<>(null);
    public final AtomicReference<DownloadThread> pendingDownloader = new AtomicReference<>(null);
    public boolean running = false;
    public SslFactories sslFactories = null;
    public final List<Message> pendingMessages = new ArrayList<>();
    public final Object messageLock = new Object();
    public Bundle lastStatusBundle = null;
    public DownloadFlags flags = new DownloadFlags();
    public DownloadState state;
    public EngineCoordinator coordinator;
    public AssetRepository assetRepository;
    public NetworkMonitor.Listener networkListener;
    public StateSource stateSource;
    public CnCReentrantLock.CnCCondition engineLock;
    public Condition engineCondition;

    public static class WorkerSlot {
        public DownloadEngine engine;
        public DownloadThread thread;

        public WorkerSlot() {}
    }

    public static final class DownloadState {
        public Context context;

        public String assetId;

        public DownloadListener flags;

        public boolean paused = false;

        public SegmentedAssetManager asset;

        public int retryCount = 0;

        public double speedEstimate = 0.0D;

        public double allowedCell = 0.0D;

        public double peakSpeed = 0.0D;

        public double lastRate = 0.0D;

        public double maxRate = 0.0D;

        public double allowanceUsed = 0.0D;

        public int errorCount = 0;

        public long lastUpdate = 0L;

        public AtomicBoolean cancelled = new AtomicBoolean(false);

        public final ReentrantLock stateLock = new ReentrantLock();

        /**
         * Awaiting or signalling stateChanged requires holding stateLock.
         */
        public final Condition stateChanged = this.stateLock.newCondition();

        public ObserverHolder observerHolder;

        public long startTime;

        public IPrepareURLObserver prepareObserver;

        public ThroughputMeter downloadMeter = new ThroughputMeter();

        public ThroughputMeter uploadMeter = new ThroughputMeter();

        public ThroughputMeter stallTimer = new ThroughputMeter(15000L);
    }

    public static final class BlockReason {
        /**
         * Codes 1 to 9 map to their names, 0 falls through to DOWNLOAD_ALLOWED, and any other
         * value, negative or above 9, gives INVALID_BLOCK.
         */
        public static String blockReasonName(int reason) {
            switch (reason) {
                default:
                    return "INVALID_BLOCK";
                case 9:
                    return "DOWNLOAD_BLOCKED_ASSET_EXPIRED";
                case 8:
                    return "DOWNLOAD_BLOCKED_MAX_ASSETS_REACHED";
                case 7:
                    return "DOWNLOAD_BLOCKED_WIFI";
                case 6:
                    return "DOWNLOAD_BLOCKED_AUTHENTICATION";
                case 5:
                    return "DOWNLOAD_BLOCKED_PAUSED";
                case 4:
                    return "DOWNLOAD_BLOCKED_STORAGE";
                case 3:
                    return "DOWNLOAD_BLOCKED_HEADROOM";
                case 2:
                    return "DOWNLOAD_BLOCKED_BATTERY";
                case 1:
                    return "DOWNLOAD_BLOCKED_CELL";
                case 0:
                    break;
            }
            return "DOWNLOAD_ALLOWED";
        }
    }

    public static class DownloadThread extends Thread {
        public IEngVAsset asset;

        public final DownloadListener downloadStore;

        public ConfigRegistry connectionInfo;

        public AtomicInteger attemptCount = new AtomicInteger();

        public boolean eventsEnabled;

        public String assetPath;

        public String contentType;

        public final DownloadState state;

        public boolean aborted = false;

        public Bundle extras;

        public DownloadEngine engine;

        public SSLSocketFactory sslSocketFactory = null;

        public VirtuosoEventQueue eventSink;

        public final ProgressCounter stats;

        public SslFactories sslFactories;

        /**
         * Downloads one fragment to the local path and returns a status code. 0 means already or
         * now complete, 519 means stopped before connecting, 6 means a server error, 9 means a
         * rejected content type, 10 means a size mismatch and 513 means an unrecovered 416.
         * Otherwise the result comes from downloadToFile or the CommonUtil.E mapping. Exceptions
         * other than SSLProtocolException during connect propagate.
         */
        public final int downloadFragment3(SegmentRecord download, IEngVSegmentedFile segmentStore, int bytesToRead, AtomicBoolean stop2) throws Exception {
            int httpCode = 0;
            String url = prepareUrl(download, segmentStore);
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.info("c[ " + this.state.assetId + "] downloadFragment(HLS): [parent: " + download.getParentId() + ", id: " + download.getId() + "] " + "url -> " + url);
            // The local path comes from getUrl(), while the network address is the prepared url.
            // The file is opened in append mode so existing bytes survive for the Range resume
            // below.
            java.io.File f = new File(download.getUrl());
            // Create the file if missing and wait until no other writer holds a lock on it.
            FileOutputStream fos = new FileOutputStream(f, true);
            fos.getChannel().lock().release();
            fos.close();
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.info("c[ " + this.state.assetId + "] downloadFragment(HLS): [parent: " + download.getParentId() + ", id: " + download.getId() + "] " + "path -> " + f.getAbsolutePath());
            HttpURLConnection conn = openConnection(new URL(url));
            // Bundles go from engine-wide, to asset, to this segment, so the segment's own extras
            // are applied last.
            applyRequestBundle(conn, this.extras);
            applyRequestBundle(conn, this.asset.getExtras());
            applyRequestBundle(conn, download.getExtras());
            // fileSize is the length on disk before this request. The Range start, the 416 check
            // and the byte count at the end all depend on it.
            long fileSize = CommonUtil.FileUtil.getFileSize(f);
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                CnCLogger.Log.verbose("c[ " + this.state.assetId + "] [parent: " + download.getParentId() + ", id: " + download.getId() + "] " + "current length of file: " + fileSize);
            if (fileSize > 0L) {
                // A file already at its expected size returns 0 without touching the network. The
                // exception is events enabled with a complete record, where the rest is requested
                // from the current length.
                if (fileSize == download.getExpectedSize()) {
                    if (this.eventsEnabled && download.isComplete()) {
                        download.setDuration(fileSize);
                        // Open-ended range from the current length, for example 4096 bytes on disk
                        // gives "bytes=4096-".
                        String rg = "bytes=" + f.length() + "-";
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            CnCLogger.Log.debug("c[ " + this.state.assetId + "] previous fastplay [parent: " + download.getParentId() + ", id: " + download.getId() + "] requesting range: " + rg);
                        addHeader(conn, "Range", rg);
                    } else {
                        CnCLogger.Log.warn("c[ " + this.state.assetId + "] File [parent: " + download.getParentId() + ", id: " + download.getId() + "] " + "already full downloaded: " + f.getName());
                        download.setDuration(fileSize);
                        return 0;
                    }
                } else if (download.isPartialEncrypted()) {
                    boolean deleted = f.delete();
                    CnCLogger.Log.warn("[parent: " + download.getParentId() + ", id: " + download.getId() + "] partial encrypted file was deleted: " + deleted);
                    download.setDuration(0.0D);
                    download.setStartTime(-1.0D);
                    download.setEndTime(-1.0D);
                    fileSize = 0L;
                } else {
                    download.setDuration(fileSize);
                    String rg = "bytes=" + f.length() + "-";
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.debug("c[ " + this.state.assetId + "] [parent: " + download.getParentId() + ", id: " + download.getId() + "] " + "requesting range: " + rg);
                    addHeader(conn, "Range", rg);
                }
            } else if (!this.eventsEnabled && download.isLive()) {
                // HTTP range ends are inclusive, so "bytes=0-1000" asks for 1001 bytes. The cast
                // drops any fraction of the expected size.
                String rg = "bytes=0-" + (long) download.getExpectedSize();
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.debug("c[ " + this.state.assetId + "] Fastplay [parent: " + download.getParentId() + ", id: " + download.getId() + "] requesting range: " + rg);
                addHeader(conn, "Range", rg);
            } else {
                CnCLogger.Log.info("c[ " + this.state.assetId + "] [parent: " + download.getParentId() + ", id: " + download.getId() + "] " + "no range request");
            }
            logResponseHeaders("Request Properties", conn.getRequestProperties().entrySet());
            // Checked once before connecting. After this, stop2 is seen only inside
            // downloadToFile.
            if (stop2.get())
                return 519;
            InputStream istream = null;
            try {
                try {
                    conn.connect();
                    logResponseHeaders("[parent: " + download.getParentId() + ", id: " + download.getId() + "] Response Properties", conn.getHeaderFields().entrySet());
                    httpCode = HttpConnections.getResponseCode(conn);
                } catch (SSLProtocolException e) {
                    httpCode = 403;
                }
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                    CnCLogger.Log.info("[parent: " + download.getParentId() + ", id: " + download.getId() + "] Http response for download: " + httpCode);
                download.setRetryCount(httpCode);
                // Every 5xx returns 6 and leaves any partial file in place for a later resume.
                if (httpCode >= 500) {
                    CnCLogger.Log.warn("c[ " + this.state.assetId + "] [parent: " + download.getParentId() + ", id: " + download.getId() + "] " + "HTTP Server error: " + Integer.toString(httpCode));
                    return 6;
                }
                if (httpCode >= 200 && httpCode < 300) {
                    String checksum = conn.getContentType();
                    // The content type is checked before any byte is written. A rejection returns
                    // 9 with the file untouched.
                    if (!validateMimeType(download, this.asset, checksum))
                        return 9;
                    download.setChecksum(checksum);
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                        CnCLogger.Log.verbose("c[ " + this.state.assetId + "] [parent: " + download.getParentId() + ", id: " + download.getId() + "] " + "Getting size for testing or setting  " + "current length of file: " + CommonUtil.FileUtil.getFileSize(f) + " file report: " + f.length());
                    boolean done = false;
                    if (download.isPartialEncrypted())
                        download.setEndTime(-1.0D);
                    double reportedSize2 = getContentLength(conn, false);
                    // An expected size above -1 means it is known. Otherwise the reported size
                    // becomes the end time and an update is queued.
                    double blockedReason = download.getExpectedSize();
                    if (blockedReason > -1.0D) {
                        if (fileSize > 0L) {
                            // On a 206 over existing bytes, the 206 length plus fileSize is passed
                            // with reportedSize2 to CommonUtil.d_2.a. If that returns false,
                            // reportedSize2 becomes -1, which can never equal a known expected
                            // size.
                            if (httpCode == 206) {
                                if (!CommonUtil.DoubleUtil.almostEqual((double) getContentLength(conn, true) + fileSize, reportedSize2))
                                    reportedSize2 = -1.0D;
                            } else {
                                // Any response other than 206 to a resumed request discards the
                                // partial file. fileSize and duration are reset only if the delete
                                // succeeds or the file is already gone.
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    CnCLogger.Log.debug("Range request not supported, deleting partial file");
                                if (f.exists() && !f.delete()) {
                                    CnCLogger.Log.warn("Could not delete file when range request returned " + httpCode);
                                } else {
                                    download.setDuration(0.0D);
                                    fileSize = 0L;
                                }
                            }
                        }
                        // With events enabled, any difference between reported and expected size,
                        // including the -1 set above, deletes the file and returns 10.
                        if (this.eventsEnabled &&
                                reportedSize2 != blockedReason) {
                            if (f.exists()) {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    CnCLogger.Log.debug("downloadFragment: Resetting download and deleting fragment on reported size mismatch with expected");
                                if (!f.delete())
                                    CnCLogger.Log.warn("Could not delete file when reported size fails to match previously expected");
                            }
                            download.setDuration(0.0D);
                            CnCLogger.Log.warn("[parent: " + download.getParentId() + ", id: " + download.getId() + "] On error BLOCKED_ERROR_SIZE reported: " + (long) reportedSize2 + " , expected: " + (long) blockedReason);
                            return 10;
                        }
                    } else {
                        download.setEndTime(reportedSize2);
                        done = true;
                    }
                    if (CommonUtil.DoubleUtil.isLess(download.getContentLength(), 0.0D) || CommonUtil.DoubleUtil.almostEqual(download.getContentLength(), 0.0D)) {
                        if (!this.eventsEnabled && download.isLive()) {
                            if (CommonUtil.DoubleUtil.isLess(reportedSize2, download.getExpectedSize())) {
                                download.setStartTime(reportedSize2);
                            } else {
                                download.setStartTime(download.getExpectedSize());
                            }
                        } else {
                            download.setStartTime(reportedSize2);
                        }
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                            CnCLogger.Log.info("[parent: " + download.getParentId() + ", id: " + download.getId() + "] " + "Setting content length: contentLength = " + download.getContentLength());
                        done = true;
                    }
                    // Queued before the body is read, so the new sizes are handed over even if the
                    // transfer then fails or throws.
                    if (done)
                        this.engine.queueSegmentUpdate((IEngVSegmentedFile) this.asset, download, this);
                    istream = HttpConnections.getInputStream(conn);
                    httpCode = downloadToFile(istream, download, f, download.getExpectedSize(), bytesToRead, true, stop2);
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.info("c[ " + this.state.assetId + "] [parent: " + download.getParentId() + ", id: " + download.getId() + "] " + "DownloadFragment: finished url -> " + url + ", " + "Expected size -> " + download.getExpectedSize() + ", " + "Size -> " + f.length());
                    // Only bytes added by this request are counted. With 4096 bytes before and
                    // 10240 after, 6144 is added. fileSize must be zeroed whenever the file is
                    // deleted, or the count comes out short.
                    this.stats.addBytes(f.length() - fileSize);
                    return httpCode;
                }
                CnCLogger.Log.warn("c[ " + this.state.assetId + "] [parent: " + download.getParentId() + ", id: " + download.getId() + "] " + "HTTP other error: " + httpCode);
                if (httpCode == 416) {
                    // The requested range was rejected: check whether the local file already holds the whole fragment.
                    boolean segmentDone = false;
                    if (f.exists()) {
                        long expectedSize = (long) download.getExpectedSize();
                        long contentLength = (long) download.getContentLength();
                        long headReportedSize = getContentLength(conn, false);
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            CnCLogger.Log.debug("c[ " + this.state.assetId + "] [parent: " + download.getParentId() + ", id: " + download.getId() + "] " + "On error 416  current length of file: " + CommonUtil.FileUtil.getFileSize(f) + " file report: " + f.length());
                        CnCLogger.Log.warn("[parent: " + download.getParentId() + ", id: " + download.getId() + "] " + "On error 416 reported[" + headReportedSize + "] expected[" + expectedSize + "] content[" + contentLength + "]");
                        // A 416 with no length triggers a HEAD request with the same three header
                        // bundles. Any failure there is swallowed, leaving headReportedSize at 0,
                        // and conn2 is always disconnected.
                        if (headReportedSize == 0L) {
                            CnCLogger.Log.warn("[parent: " + download.getParentId() + ", id: " + download.getId() + "] " + "On error 416 no length reported from server trying head");
                            HttpURLConnection conn2 = null;
                            try {
                                conn2 = openConnection(new URL(url));
                                conn2.setRequestMethod("HEAD");
                                applyRequestBundle(conn2, this.extras);
                                applyRequestBundle(conn2, this.asset.getExtras());
                                applyRequestBundle(conn2, download.getExtras());
                                logResponseHeaders("HEAD Request Properties", conn2.getRequestProperties().entrySet());
                                conn2.connect();
                                logResponseHeaders("[parent: " + download.getParentId() + ", id: " + download.getId() + "] HEAD Response Properties", conn2.getHeaderFields().entrySet());
                                headReportedSize = getContentLength(conn2, true);
                                CnCLogger.Log.warn("[parent: " + download.getParentId() + ", id: " + download.getId() + "] " + "On error 416 head reported[" + headReportedSize + "]");
                            } catch (Exception exHead) {
                            } finally {
                                if (conn2 != null)
                                    conn2.disconnect();
                            }
                        }
                        // The fragment counts as complete only when the bytes on disk equal the
                        // reported size and no expected size was set. End time, duration and start
                        // time all take that size, and 0 is returned.
                        if (headReportedSize > 0L) {
                            if (fileSize == headReportedSize)
                                if (expectedSize < 0L) {
                                    CnCLogger.Log.warn("[parent: " + download.getParentId() + ", id: " + download.getId() + "] " + "416 expected not set updating to " + headReportedSize);
                                    segmentDone = true;
                                    double reported = headReportedSize;
                                    download.setEndTime(reported);
                                    download.setDuration(reported);
                                    download.setStartTime(reported);
                                } else {
                                    CnCLogger.Log.warn("[parent: " + download.getParentId() + ", id: " + download.getId() + "] " + "416 expected already set " + expectedSize);
                                }
                        } else {
                            CnCLogger.Log.warn("[parent: " + download.getParentId() + ", id: " + download.getId() + "] " + "On error 416 no length reported from server");
                        }
                        // Any 416 not confirmed as complete deletes the file, resets progress and
                        // returns 513. If the file did not exist, 513 is returned with nothing
                        // reset.
                        if (!segmentDone) {
                            boolean deleted = f.delete();
                            CnCLogger.Log.warn("[parent: " + download.getParentId() + ", id: " + download.getId() + "] " + "On error 416 file deletion was " + deleted);
                            download.setDuration(0.0D);
                            if (this.eventsEnabled)
                                download.setEndTime(-1.0D);
                            download.setStartTime(-1.0D);
                        }
                    }
                    return segmentDone ? 0 : 513;
                }
                // Other non-2xx codes return CommonUtil.E of a positive CommonUtil.n result, else
                // 6.
                int serverCode = CommonUtil.checkUnauthorized(conn);
                if (serverCode > 0)
                    return CommonUtil.resolveErrorCode(serverCode);
                return 6;
            } finally {
                if (istream != null)
                    try {
                        istream.close();
                    } catch (IOException ioEx) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            CnCLogger.Log.debug("Ignored ioexception on close.");
                    }
                if (conn != null)
                    conn.disconnect();
            }
        }

        /**
         * Same as downloadToFile with its boolean argument false, where downloadFragment3 passes
         * true.
         */
        public final int downloadStream(InputStream istream, Object indicator, File targetFile, double expectedSize, int bytesToRead, AtomicBoolean stop2) throws Exception {
            return downloadToFile(istream, indicator, targetFile, expectedSize, bytesToRead, false, stop2);
        }

        /**
         * Created on first use and cached for this thread. If loading fails, the platform default
         * is cached instead, so later calls never retry the custom factory.
         */
        public final SSLSocketFactory getSslSocketFactory() {
            if (this.sslSocketFactory == null) {
                SocketFactory factory;
                try {
                    factory = this.sslFactories.getSocketFactory();
                } catch (Exception e) {
                    CnCLogger.Log.error("problem loading socket factory for downloader", e);
                    factory = SSLSocketFactory.getDefault();
                }
                // If the returned factory is not an SSLSocketFactory, this cast throws
                // ClassCastException and nothing is cached.
                this.sslSocketFactory = (SSLSocketFactory) factory;
            }
            return this.sslSocketFactory;
        }
    }
}
