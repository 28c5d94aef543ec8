package download.engine;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import app.download.api.ClientSettings;
import app.download.api.ConfigRegistry;
import app.download.api.EventQueue;
import app.download.api.SegmentRecord;
import app.download.api.SettingsBuilder;
import app.filewatch.BandwidthMonitor;
import app.filewatch.MemoryStats;
import app.filewatch.NetworkMonitor;
import app.filewatch.NetworkProbe;
import app.filewatch.StateSource;
import app.net.http.util.ConnectionHelper;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocketFactory;
import net.ralmero.keystore.SslFactories;

public final class DownloadEngine implements DownloadEngine2, EngineStateListener, RejectedExecutionHandler {
    // Attempts allowed per kind of failure before a segment download gives up.
    public static Integer retryLimit = 3;
    public SegmentCallback segmentCallback;
    public VirtuosoEngineStatus engineStatus = null;
    public Bundle statusBundle = new Bundle();
    public final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);
    public final AtomicReference<DownloadThread> pendingThread = new AtomicReference<>(null);
    public long progressTimestamp = 0L;
    public SslFactories sslFactories = null;
    public final List<Message> pendingMessages = new ArrayList<>();
    public final Object messageLock = new Object();
    public List<PendingTask> pendingTasks = new ArrayList<>();
    public Bundle lastBundle = null;
    public ProgressCounter progress = new ProgressCounter();
    public long notifyTimestamp = 0L;
    public HandlerThread handlerThread;
    public Handler handler;
    public DownloadState state;
    public EngineContext engineContext;
    public ConfigRegistry configRegistry;
    public ClientSettings clientSettings;
    public EventQueue eventQueue;
    public NetworkMonitor.Listener networkListener;
    public StateSource stateSource;
    public CnCReentrantLock lock;
    public CnCReentrantLock.Holder lockHolder;
    public CnCReentrantLock conditionLock;
    public Condition condition;

    /**
     * Measures throughput in megabits per second over a window of elapsed time.
     */
    public static class ThroughputMeter implements ThroughputSource {
        public double bytes = 0.0;
        public long elapsed = 0L;
        public long lastTime = 0L;
        public long maxElapsed = Long.MAX_VALUE;

        public ThroughputMeter() {}

        public ThroughputMeter(long maxElapsed) {
            this.maxElapsed = maxElapsed;
        }

        @Override
        public double getThroughput() {
            long elapsed = this.elapsed;
            long seconds = elapsed / 1000L;
            if (seconds > 0L) {
                // 131072 is 1024 * 1024 / 8, so this gives megabits per whole second of elapsed
                // time. 1,310,720 bytes over 10,000 ms give 10 / 10 = 1.0. Under 1,000 ms the
                // result is 0, and 1,999 ms counts as 1 second.
                return bytes / 131072.0 / seconds;
            }
            return 0.0;
        }

        public void reset() {
            elapsed = 0L;
            bytes = 0.0;
        }

        // Starts over once the window is full.
        public synchronized void record(long count) {
            long time = new Date().getTime();
            long elapsed = this.elapsed;
            // When the window is full, the call only clears the totals. Its count is dropped and
            // timing resumes from this call.
            if (elapsed >= maxElapsed) {
                bytes = 0.0;
                this.elapsed = 0L;
            } else {
                this.elapsed = elapsed + (time - lastTime);
                bytes += (double) count;
            }
            lastTime = time;
        }

        /**
         * Must run before the first record: lastTime starts at 0, and the first interval is
         * measured from it.
         */
        public void markStart() {
            lastTime = new Date().getTime();
        }
    }

    /**
     * Pairs a download thread with its engine.
     */
    public static class WorkerSlot {
        public DownloadEngine engine;
        public DownloadThread thread;

        public WorkerSlot() {}
    }

    /**
     * Thread-safe stop flag with the codes recorded alongside it.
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

        public synchronized boolean isActive() {
            return active;
        }

        public synchronized void setActive(boolean value) {
            this.active = value;
        }
    }

    /**
     * Helper object to provide status and counts on download progress
     */
    public static class ProgressCounter {
        public ProgressCounter() {
            bytes = 0;
            count = 0;
            completed = false;
        }

        public synchronized void addBytes(long bytes) {
            this.bytes += bytes;
        }

        public long bytes;
        public int count;
        public boolean completed;
    }

    public static final class BlockReason {
        /**
         * Returns the name of a block reason code, or "INVALID_BLOCK" for an unknown code.
         *
         * @param enumeration the block reason code
         * @return The string representation of the block reason
         */
        public static String blockReasonName(int enumeration) {
            switch (enumeration) {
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
        public AtomicInteger attemptCount = new AtomicInteger();
        public AtomicBoolean abortRequested = new AtomicBoolean(false);
        public boolean stopRequested = false;
        public Integer abortCode = null;
        public List<Integer> killCodes = new ArrayList<>();
        public AtomicInteger retryCount = new AtomicInteger();
        public boolean completing = false;
        public SSLSocketFactory sslSocketFactory = null;
        public volatile boolean cancelling = false;
        public boolean aborted = false;
        public CountDownLatch doneLatch;
        public DownloadEngine engine;
        public final DownloadState state;
        public final EngineStateListener context;
        public final DownloadListener downloadStore;
        public final ProgressCounter stats;
        public final DownloadFlags control;
        public Bundle extras;
        public final ClientSettings clientSettings;
        public SettingsBuilder settingsBuilder;
        public ConfigRegistry configRegistry;
        public EventQueue eventQueue;
        public IEngVAsset asset;
        public MemoryStats memoryStats;
        public AtomicBoolean flagAtomic;
        public String assetPath;
        public SslFactories sslFactories;

        /**
         * Downloads one file, resuming from the bytes already on disk. Returns 0 when already
         * complete, 6 for server or other HTTP errors, 513 for 416, 9 when a content type set on
         * the item does not match, and 10 when sizes disagree. Otherwise it returns
         * downloadStream's status.
         */
        public final int downloadItem2(IEngVFile item, int bufferSize, AtomicBoolean shouldAbort) throws Exception {
            CnCLogger logger = CnCLogger.Log;
            if (logger.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                logger.info("c[ " + state.assetId + "] DownloadItem: url -> " + item.getLocalPath() + " uuid -> " + item.getUniqueKey());
            }
            File completeFile = null;
            InputStream inputStream = null;
            long startingSize = 0;
            HttpURLConnection connection = null;
            try {
                File outFile = new File(item.getFileName2());
                completeFile = outFile;
                URL url = new URL(fixUrl(item.getLocalPath()));
                connection = openConnection(url);
                applyRequestBundle(connection, extras);
                applyRequestBundle(connection, item.getExtras());
                startingSize = CommonUtil.FileUtil.getFileSize(outFile);
                // A file whose size equals asset.getPercentComplete() is taken as finished. No
                // request is sent, stats.bytes ends as 0 and 0 is returned.
                if (startingSize > 0 && startingSize == asset.getPercentComplete()) {
                    if (logger.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        logger.info("c[ " + state.assetId + "] File already full downloaded: " + outFile.getName());
                    }
                } else {
                    if (startingSize > 0) {
                        asset.setRate(startingSize);
                        // Resumes after the bytes already on disk: a 1,000,000-byte partial file
                        // sends "bytes=1000000-".
                        String header = "bytes=" + outFile.length() + "-";
                        setHeader(connection, "Range", header);
                    }
                    if (logger.isEnabled(CommonUtil.CnCLogLevel.DEBUG)) {
                        logResponseHeaders("Request Properties", connection.getRequestProperties().entrySet());
                    }
                    // Starts as 403 so that an SSLProtocolException during connect falls through
                    // to the non-2xx branch and returns 6.
                    int responseCode = 403;
                    try {
                        connection.connect();
                        logResponseHeaders("[file: " + item.getType() + "] Response Properties", connection.getHeaderFields().entrySet());
                        responseCode = ConnectionHelper.getResponseCode(connection);
                    } catch (SSLProtocolException e) {
                        // Ignored: the response code stays 403.
                    }
                    if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        logger.debug("Http response for download: " + responseCode);
                    }
                    item.setType(responseCode);
                    if (responseCode >= 500) {
                        logger.warn("c[ " + state.assetId + "] HTTP Server error: " + Integer.toString(responseCode));
                        return 6;
                    } else if (responseCode < 200 || responseCode >= 300) {
                        logger.warn("c[ " + state.assetId + "] HTTP other error: " + responseCode);
                        // 416 means the Range sent did not fit the file on the server. The partial
                        // file is deleted and the item's counters reset so the next attempt starts
                        // from byte 0. If the delete fails, the counters are left as they were.
                        // 513 gets one immediate extra attempt in downloadFragment4.
                        if (responseCode == 416) {
                            if (outFile.exists()) {
                                boolean deleted = outFile.delete();
                                if (!deleted) {
                                    logger.warn("Could not delete file on 416");
                                } else {
                                    item.setRate(0);
                                    item.setProgress(-1);
                                    item.setDownloadProgress(-1);
                                }
                            } else {
                                item.setRate(0);
                                item.setProgress(-1);
                                item.setDownloadProgress(-1);
                            }
                            return 513;
                        }
                        return 6;
                    } else {

                        contentType = connection.getContentType();

                        // A content type set on the item must match the response.
                        String itemContent = item.getFilePath();
                        if (TextUtils.isEmpty(itemContent) || itemContent.equalsIgnoreCase(contentType)) {
                            String name = item.getFileName2();

                            // Without a short extension on the file name, take one from the server's file name.
                            int lastIdx = name.lastIndexOf(".");
                            // name.length() - lastIdx counts the dot plus the extension, so only 1
                            // to 4 characters after the last dot are kept as an extension.
                            // "seg.ts" gives 6 - 3 = 3 and is kept; a trailing dot gives 1 and is
                            // replaced.
                            if (name.length() - lastIdx > 5 || name.length() - lastIdx < 2) {
                                name = getFileNameFromHeader(connection);
                                if (!TextUtils.isEmpty(name)) {
                                    String extension = null;
                                    lastIdx = name.lastIndexOf(".");
                                    if (lastIdx >= 0) {
                                        extension = name.substring(lastIdx);
                                    }

                                    if (!TextUtils.isEmpty(extension)) {
                                        item.setFileName(item.getFileName2() + extension);
                                        File renamedFile = new File(item.getFileName2());
                                        // A partial file is renamed so a resume keeps its bytes.
                                        // An empty one needs no rename, and the stream goes
                                        // straight to the new name.
                                        if (outFile.length() > 0) {
                                            outFile.renameTo(renamedFile);
                                        } else {
                                            completeFile = renamedFile;
                                        }
                                    }
                                }
                            }

                            double responseSize = getContentLength(connection, false);

                            boolean bad = false;

                            // A negative duration means the item has no expected size yet, so the
                            // reported size is taken and saved, except for items with table id 9.
                            // Otherwise a reported size that differs from the duration forces a
                            // restart.
                            if (CommonUtil.DoubleUtil.isLess(item.getDuration(), 0)) {
                                item.setDownloadProgress(responseSize);
                                if (item.getTableId() != 9) {
                                    state.asset.getDataStore().updateFile(item, true);
                                }
                            } else if (!CommonUtil.DoubleUtil.almostEqual(item.getDuration(), responseSize)) {
                                if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                    logger.debug("downloadItem: Resetting download and deleting file on reported size change");
                                }
                                bad = true;
                            }
                            // A stored size above -1 must be confirmed. A resume must come back as
                            // 206, and the bytes on disk plus the remaining length must give the
                            // full size: 4,000,000 on disk plus 6,000,000 remaining must be close
                            // to a reported 10,000,000. The stored size must also match the
                            // reported size.
                            if (!bad && asset.getPercentComplete() > -1) {
                                if (startingSize > 0) {
                                    if (responseCode == 206) {
                                        //This should give you the size of the bytes remaining in the download.
                                        double extraSize = getContentLength(connection, true);
                                        if (!CommonUtil.DoubleUtil.almostEqual(startingSize + extraSize, responseSize)) {
                                            if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                                logger.debug("downloadItem: Resetting download and deleting file on remaining length not matching expected size in range headers");
                                            }
                                            bad = true;
                                        }
                                    } else {
                                        if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                            logger.debug("downloadItem: Resetting download and deleting file on range request not returning range response");
                                        }
                                        bad = true;
                                    }
                                }
                                if (!CommonUtil.DoubleUtil.almostEqual(asset.getPercentComplete(), responseSize)) {
                                    if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        logger.debug("downloadItem: Resetting download and deleting file on stored expected size not matching reported size");
                                    }
                                    bad = true;
                                }
                            } else if (!bad) {
                                asset.setProgress(responseSize);
                            }

                            // Any mismatch discards the partial file and returns 10, which
                            // downloadFragment4 counts as retryable, so the next try starts from
                            // an empty file.
                            if (bad) {
                                if (completeFile.exists()) {
                                    if (logger.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                                        logger.info("deleted file: " + completeFile.getName());
                                    }
                                    completeFile.delete();
                                }

                                item.setRate(0);
                                return 10;
                            }
                            inputStream = ConnectionHelper.getInputStream(connection);
                            int status = downloadStream(inputStream, item, completeFile, asset.getPercentComplete(), bufferSize, shouldAbort);
                            if (logger.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                                logger.info("c[ " + state.assetId + "] DownloadItem: finished url -> " + asset.getLocalPath() + ", Expected size -> " + asset.getPercentComplete() + ", Size -> " + completeFile.length() + ", Status -> " + status);
                            }
                            return status;
                        } else {
                            return 9;
                        }
                    }

                }
            } finally {
                // Runs on every exit, including early error returns. stats.bytes holds only the
                // bytes added by this call: a file grown from 1,000 to 5,000 bytes gives 4,000.
                stats.bytes = completeFile.length() - startingSize;
                stats.completed = false;
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex1) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            CnCLogger.Log.debug("Ignored ioexception on close.");
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Reached only when the file was already complete.
            return 0;
        }

        /**
         * Downloads one segment with retries, then queues the result: as complete on status 0, as
         * an update otherwise. Returns 0 on success or a failure code.
         */
        public final int downloadFragment4(IEngVSegmentedFile root, SegmentRecord frag, int offset, AtomicBoolean abort) {

            final int incoming = frag.getStatus();
            // Segments that need no download are marked complete at once.

            int status;
            // An init segment of an unsegmented root needs no download. Its times are zeroed and
            // it is reported complete.
            if (false == root.isSegmented() && frag.isInitSegment()) {
                frag.setEndTime(0);
                frag.setDuration(0);
                frag.setStartTime(0);
                status = 0;
            } else {

                // A requested stop ends the fragment before any network work. The code comes from
                // the retries and count stored with the flag.
                if (control.isActive()) {
                    final int rts = control.retries;
                    final int c = control.count;
                    CnCLogger logger = CnCLogger.Log;
                    if (logger.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        logger.info("download fragment (): Download being stopped: " + rts);
                    }
                    context.onError();
                    return toKillCode(rts, c);
                } else {
                    // Any non-zero permission result blocks the fragment. The value returned comes
                    // from a second call.
                    if (engine.checkPermissions() != 0) {
                        final int rts = engine.checkPermissions();
                        CnCLogger logger = CnCLogger.Log;
                        if (logger.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                            logger.info("Downloads (fragment ) not permitted: " + rts);
                        }
                        context.onError();
                        return toFailureCode(rts);
                    }
                    if (TextUtils.isEmpty(frag.getUrl())) {
                        frag.reset();
                    }

                    // Set before the first attempt; a failed result later replaces it through
                    // toStatusCode.
                    frag.setBitrate(2);

                    int socketCount = 0;
                    int unknownCount = 0;

                    boolean bad = false;
                    boolean retry;
                    boolean forceRetry = false;
                    do {
                        double bytes = frag.getProgress();
                        if (bad) {
                            CnCLogger.Log.warn("downloadFrag(): Network failure -- trying again for fragment: " + frag.getSegmentName());
                            CnCLogger.Log.warn("downloadFrag(): bytes read on the previous attempt: " + stats.bytes);
                        }
                        try {
                            status = downloadFragment3(frag, root, offset, abort);
                            // forceRetry is never cleared, so the extra call for 513 happens at
                            // most once per call of this method, even across network retries.
                            if (513 == status && !forceRetry) {
                                // One extra attempt right away for status 513.
                                forceRetry = true;
                                status = downloadFragment3(frag, root, offset, abort);
                            }

                            if (10 == status || 9 == status || 513 == status || 6 == status) {
                                // Retry HTTP and file errors up to the retry limit.
                                int retries = 1;
                                while ((10 == status || 9 == status || 513 == status || 6 == status) && retries < DownloadEngine.retryLimit) {
                                    status = downloadFragment3(frag, root, offset, abort);
                                    retries++;
                                }
                            }
                            bad = false;
                            retry = false;
                        } catch (UnknownHostException e) {
                            //This counts as a server connectivity issue
                            CnCLogger.Log.warn("Network unavailable -- Received unknown host exception: " + e.getMessage());
                            NetworkProbe.reportFailure();
                            double bytesRead = frag.getProgress() - bytes;
                            // Progress made during the failed attempt keeps the retry going even
                            // past retryLimit, so a slow but moving transfer is not dropped. With
                            // retryLimit 3 and no bytes read, the third failure ends the loop.
                            retry = (++unknownCount < DownloadEngine.retryLimit || CommonUtil.DoubleUtil.isGreater(bytesRead, 0));
                            status = 7;
                            bad = true;
                        } catch (SocketTimeoutException e) {
                            CnCLogger logger = CnCLogger.Log;
                            if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                logger.verbose("Socket timeout on: " + frag.getSequence() + " with count: " + socketCount);
                            }
                            retry = ++socketCount < DownloadEngine.retryLimit;
                            status = 7;
                            bad = true;
                        } catch (FileNotFoundException e) {
                            //Check for storage/path blocks.. if so -- we end this here.
                            BandwidthMonitor storage = BandwidthMonitor.getInstance();
                            storage.refresh();
                            // A stalled storage monitor reading under 8192 ends the fragment with
                            // 5 and no retry.
                            if (storage.isStalled() && storage.getSpeed() < 8192.0) {
                                retry = CommonUtil.DoubleUtil.isGreater(0, 0);
                                status = 5;
                            } else {
                                // Check that the file at the manifest path is still accessible.
                                boolean storageExists = false;
                                try {
                                    // The manifest URL is checked as a local file. If it cannot be
                                    // read and written, the fragment ends with 25 and no retry;
                                    // otherwise it counts as a retryable file-access error (8).
                                    File manifestFile = new File(root.getManifestUrl());
                                    storageExists = manifestFile.exists() && manifestFile.canRead() && manifestFile.canWrite();
                                } catch (Exception e1) {
                                    // Treated as not accessible.
                                }

                                if (false == storageExists) {
                                    status = 25;
                                    retry = false;
                                } else {
                                    unknownCount++;
                                    retry =
                                            unknownCount < DownloadEngine.retryLimit || CommonUtil.DoubleUtil.isGreater(0, 0);
                                    status = 8;
                                }
                            }
                            bad = true;
                        } catch (IOException e) {
                            // With abort set, the IOException is taken as a cancellation: status
                            // 519, no retry and no count toward the limit.
                            if (abort.get()) {
                                status = 519;
                                bad = false;
                                retry = false;
                            } else {
                                CnCLogger.Log.warn("downloadFrag(): IOException: " + e.getMessage());
                                String message = e.getMessage();
                                // The errno names in the message pick the status: ENOENT is a
                                // file-access block (8) and ENOSPC is no space (5). Otherwise a
                                // storage speed under 8192, or any failure to read it, is also
                                // treated as no space. Only the rest count as a network error (7).
                                if (message != null && message.contains("ENOENT")) {
                                    CnCLogger.Log.warn("Blocked on file access: ", e);
                                    status = 8;
                                } else if (message != null && message.contains("ENOSPC")) {
                                    CnCLogger.Log.warn("downloadFrag(): IOException: NO SPACE CHECK 1");
                                    status = 5;
                                } else {
                                    try {
                                        BandwidthMonitor storage = BandwidthMonitor.getInstance();
                                        storage.refresh();
                                        if (storage.getSpeed() < 8192.0) {
                                            CnCLogger.Log.warn("downloadFrag(): IOException: NO SPACE CHECK 2");
                                            status = 5;
                                        } else {
                                            status = 7;
                                        }
                                    } catch (Throwable t2) {
                                        status = 5;
                                    }
                                }
                                unknownCount++;
                                retry =
                                        unknownCount < DownloadEngine.retryLimit || CommonUtil.DoubleUtil.isGreater(0, 0);
                                bad = true;
                            }
                        } catch (Throwable t) {
                            CnCLogger.Log.warn("Network problem -- unknown error: " + t.getMessage());
                            double bytesRead = frag.getProgress() - bytes;
                            retry = (++unknownCount < DownloadEngine.retryLimit || CommonUtil.DoubleUtil.isGreater(bytesRead, 0));
                            status = 7;
                            bad = true;
                        }

                        // Too many failures: the connection is not usable.
                        if (unknownCount >= DownloadEngine.retryLimit || socketCount >= DownloadEngine.retryLimit) {
                            CnCLogger.Log.error("c[ " + state.assetId + "] No internet connection: connection not usable");
                            frag.setBitrate(toStatusCode(status, true));
                            engine.queueSegmentUpdate(root, frag, this);
                            if (status != 7) {
                                return status;
                            }
                            if (incoming == 7) {
                                return 518;
                            }
                        }
                    } while (bad && retry && false == abort.get());
                }
            }

            if (status == 0) {
                frag.flush();
            } else {
                frag.setBitrate(toStatusCode(status, true));
            }
            // Clearing the URL of a status 5 fragment with no progress makes the next call reset
            // it at the empty-URL check.
            if (frag.getStatus() == 5 && frag.getProgress() <= 0) {
                frag.setUrl(null);
            }

            if (status == 0) {
                // A wrong size is only logged; the fragment is still queued as complete.
                boolean result = checkContentSize(engine, frag);
                if (!result) {
                    CnCLogger.Log.warn("Fragment marked complete wrong size");
                }
                enqueueSegmentComplete(engine, root, frag, this);
            } else {
                engine.queueSegmentUpdate(root, frag, this);
            }
            return status;
        }
    }

}
