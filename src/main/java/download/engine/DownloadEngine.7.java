package download.engine;

import static com.briridor.virtuososdk.utility.logger.CnCLogger.Log;

import android.content.Context;
import android.os.Bundle;
import android.os.HandlerThread;
import app.download.api.BackplaneSettingsBuilder;
import app.download.api.ClientSettings;
import app.download.api.ConfigRegistry;
import app.download.api.SegmentedAssetManager;
import app.download.api.VirtuosoEventQueue;
import app.download.api.concurrent.CnCThreadPoolExecutor;
import app.offline.core.download.api.concurrent.ExecutorHook;
import app.filewatch.BandwidthMonitor;
import app.filewatch.NetworkMonitor;
import app.offline.core.monitor.NetworkProbe;
import app.filewatch.StateSource;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.CommonUtil.CnCLogLevel;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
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

public final class DownloadEngine implements DownloadEngine2, EngineStateListener, RejectedExecutionHandler
{
    public DownloadState config2;

    public ConfigRegistry settings;
    public BackplaneSettingsBuilder fileStore;
    public VirtuosoEventQueue dataStore;
    public CnCThreadPoolExecutor downloader;
    public ExecutorObserver executorObserver;
    public VirtuosoEngineStatus engineStatus = null;
    public SchedulerHandler callback;
    public StateSource batteryDefaults;
    public NetworkMonitor.NetworkStatus networkMonitor;
    public ExecutorService executor;
    public static class WorkerSlot
    {
        public WorkerSlot()
        {
        }

        public DownloadEngine engine;
        public DownloadThread thread;
    }
    public Bundle extras = new Bundle();
    public final AtomicReference<DownloadThread> activeThread = new AtomicReference<DownloadThread>(null);
    public final AtomicReference<DownloadThread> pendingThread = new AtomicReference<DownloadThread>(null);

    public boolean paused = false;
    public long timestamp = 0;
    /**
     * This is shared by every download thread. It caps network failures, timeouts and content
     * retries alike.
     */
    public static Integer maxRetries = 3;

    public DownloadFlags downloadFlags = new DownloadFlags();

    public HandlerThread handlerThread;

    public CnCReentrantLock stateLock;
    public CnCReentrantLock.CnCCondition lockToken;
    public CnCReentrantLock generalLock;

    public List<FragmentSanityChecker> listeners = new ArrayList<FragmentSanityChecker>();
    public List<FragmentSanityChecker> listeners2 = new ArrayList<FragmentSanityChecker>();

    public static class ThroughputMeter implements Metric
    {
        public ThroughputMeter()
        {
            this(Long.MAX_VALUE);
        }

        public ThroughputMeter(long aLimit)
        {
            limit = aLimit;
        }

        @Override
        public double resetDefaults()
        {
            long elapsed = elapsedMs/1000;
            double result = 0.0;
            // Elapsed time is cut to whole seconds before dividing, while the test uses raw
            // milliseconds. For example, 262144 bytes over 2000 ms gives 262144 / 131072 / 2 =
            // 1.0.
            if (elapsedMs > 0)
            {
                result = bytes / 131072.0;
                result /= elapsed;
            }
            return result;
        }

        public void reset()
        {
            elapsedMs = 0;
            bytes = 0;
        }

        /**
         * Add a number of bytes received to the total
         * @param someBytes
         * 			the number of bytes received
         */
        public synchronized void addBytes(long someBytes)
        {
            long currentTime = new Date().getTime();
            // Once the accumulated time reaches the limit, the next call discards both totals,
            // including this call's bytes, and counting starts over. With a 15000 limit the meter
            // only covers roughly the last 15 seconds.
            if (elapsedMs>=limit)
            {
                bytes = 0;
                elapsedMs = 0;
            }
            else
            {
                // Time is measured from lastTime, so markStart must be called before the first
                // addBytes. Otherwise the first interval is counted from time zero.
                elapsedMs += currentTime-lastTime;
                bytes += someBytes;
            }
            lastTime = currentTime;
        }

        public void markStart()
        {
            lastTime = new Date().getTime();
        }

        public double bytes = 0.0;
        public long elapsedMs = 0l;
        public long lastTime = 0l;
        public long limit = Long.MAX_VALUE;
    }

    public static class DownloadFlags
    {
        public synchronized void reset()
        {
            active = false;
            retries = 0;
            count = 0;
        }
        public synchronized boolean isActive()
        {
            return active;
        }
        public synchronized void setActive(boolean build)
        {
            active = build;
        }
        public volatile boolean active = false;
        public int retries = 0;
        public int count = 0;
    }

    /**
     * Download progress object for the current file being downloaded.
     */
    public static class ProgressCounter
    {
        public ProgressCounter()
        {
        }

        public synchronized void addBytes(long byteIncrement)
        {
            bytes += byteIncrement;

        }
        public boolean completed = false;
        public long bytes = 0;
        public int count = 0;
    }

    public static final class DownloadState
    {
        public DownloadState()
        {
            cancelled = new AtomicBoolean(false);
            stateLock = new ReentrantLock();
            stateChanged = stateLock.newCondition();
            downloadMeter = new ThroughputMeter();
            uploadMeter = new ThroughputMeter();
            // The stall timer forgets its totals once 15000 ms have accumulated.
            stallTimer = new ThroughputMeter(15000);
            errorCount = 0;
            lastUpdate = 0L;
        }
        public SegmentedAssetManager asset;
        public int retryCount = 0;
        public double speedEstimate = 0.0;
        public double allowedCell = 0.0;
        public double peakSpeed = 0.0;
        public double lastRate = 0.0;
        public double maxRate = 0.0;
        public double allowanceUsed = 0.0;
        public int errorCount = 0;
        public long lastUpdate = 0;
        public AtomicBoolean cancelled;
        public final ReentrantLock stateLock;
        public final Condition stateChanged;
        public ThroughputMeter downloadMeter;
        public ThroughputMeter uploadMeter;
        public long startTime;
        public ThroughputMeter stallTimer;
        public boolean paused = false;
        public String assetId;
        public IPrepareURLObserver prepareObserver;
        public DownloadListener flags;
        public DownloadConfig observerHolder;
        public Context context;
    }

    public static final class BlockReason
    {
        /**
         * Codes 0 to 9 have names, and anything else gives INVALID_BLOCK.
         */
        public static String blockReasonName(int reason)
        {
            switch (reason)
            {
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

    public static class DownloadThread extends Thread
    {
        public DownloadThread(DownloadState state, EngineStateListener context, DownloadListener downloadStore, ProgressCounter stats, DownloadFlags control, BackplaneSettingsBuilder downloadRequest, Bundle requestBundle)
        {
            super();
            this.state = state;
            this.context = context;
            this.downloadStore = downloadStore;
            this.stats = stats;
            this.control = control;
            this.downloadRequest = downloadRequest;
            this.requestBundle = requestBundle;
        }
        public AtomicInteger attemptCount = new AtomicInteger();

        public boolean completing = false;

        public String assetPath;
        public final DownloadListener downloadStore;
        public Integer abortCode = null;
        public long lastActionTime = 0;
        public AtomicInteger retryCount = new AtomicInteger();
        public String contentType;
        public boolean aborted = false;
        public boolean eventsEnabled;
        public boolean retrying;
        public SSLSocketFactory sslSocketFactory = null;
        public boolean cancelling = false;
        public final BackplaneSettingsBuilder downloadRequest;
        public final DownloadFlags control;
        public final ProgressCounter stats;
        public DownloadEngine engine;
        public CountDownLatch doneLatch;
        public ClientSettings downloadHeaders;
        public final Bundle requestBundle;
        public IEngVAsset asset;
        public final EngineStateListener context;
        public final DownloadState state;
        /**
         * Attempt to download a single file, retrying after network and file errors.
         *
         * @param useWifi
         *            1 when on a wifi connection, 0 when on a cellular connection
         * @param abort
         *            set when the download is being aborted
         * @return The downloader's error code
         * @throws Exception
         */
        public final int downloadWithRetry(int useWifi, AtomicBoolean abort) throws Exception
        {
            int returnCode;

            double progressBefore;
            int contentRetry;
            int networkFailureCount = 0;
            int timeoutCount = 0;
            boolean sizeMismatchRetried = false;
            boolean networkFailure = false;
            boolean networkEvent = false;

            for (;;)
            {
                // The progress from before the attempt is kept so that the catch blocks can work
                // out how much a failed attempt still transferred.
                progressBefore = asset.getProgress();
                try
                {
                    returnCode = downloadItem2((IEngVFile) asset, useWifi, abort);
                    // A 513 result gets exactly one immediate extra attempt. It is not counted
                    // against maxRetries and is not caught by the retry loop below unless it is
                    // followed by 10, 9 or 6.
                    if (513 == returnCode && !sizeMismatchRetried)
                    {
                        sizeMismatchRetried = true;
                        returnCode = downloadItem2((IEngVFile) asset, useWifi, abort);
                    }
                    if (returnCode == 10 || returnCode == 9 || returnCode == 6)
                    {
                        contentRetry = 1;
                        // This loop is entered only when the result is 10, 9 or 6, but once
                        // inside, a 513 also keeps it going. Since contentRetry starts at 1, a
                        // maxRetries of 3 allows at most two more attempts here.
                        while ((returnCode == 10 || returnCode == 9 || 513 == returnCode || returnCode == 6) && contentRetry < maxRetries)
                        {
                            if (Log.shouldLog(CnCLogLevel.DEBUG))
                            {
                                Log.debug("received a http error or file size error retry attempt " + contentRetry);
                            }
                            returnCode = downloadItem2((IEngVFile) asset, useWifi, abort);
                            contentRetry++;
                        }
                    }
                    // Any attempt that returns without an exception clears the failure count kept
                    // in stats.
                    stats.count = 0;
                    return returnCode;
                }
                catch (UnknownHostException e)
                {
                    Log.warn("Received unknown host excpetion: " + e.getMessage());
                    NetworkProbe.reset();
                    networkFailureCount++;
                    double progressAfter = asset.getProgress();
                    // progressBefore is reused to hold the progress made during this attempt. An
                    // attempt that made any progress earns another try even after maxRetries host
                    // failures.
                    progressBefore = progressAfter - progressBefore;
                    stats.bytes = (long) progressBefore;
                    returnCode = 7;
                    networkFailure = true;
                    networkEvent = networkFailureCount < maxRetries || CommonUtil.DoubleUtil.isGreater(progressBefore, 0.0d);
                }
                catch (SocketTimeoutException e)
                {
                    timeoutCount++;
                    returnCode = 7;
                    networkFailure = true;
                    // Timeouts have their own counter and never look at progress, so they retry
                    // only while fewer than maxRetries have occurred.
                    networkEvent = timeoutCount < maxRetries;
                }
                catch (FileNotFoundException e)
                {
                    BandwidthMonitor bw = BandwidthMonitor.getInstance();
                    bw.sample();
                    // A sampled rate below 8192 on a running monitor ends with 5 and no file
                    // check.
                    if (bw.isRunning() && (bw.getRate() < 8192.0))
                    {
                        networkEvent = CommonUtil.DoubleUtil.isGreater(0.0, 0.0);
                        returnCode = 5;
                    }
                    else
                    {
                        // This starts as true so that any exception while checking the file is
                        // treated as inaccessible, which gives 25 with no retry.
                        boolean isFileInaccessible = true;

                        try
                        {
                            File temp = new File(((IEngVFile) asset).getFileName());
                            isFileInaccessible = !(temp.exists() && temp.canRead() && temp.canWrite());
                        }
                        catch (Exception e1)
                        {
                            // an error creating the file is a fatal access error
                        }
                        if (isFileInaccessible)
                        {
                            returnCode = 25;
                            networkEvent = false;
                        }
                        else
                        {
                            // The file is present, readable and writable, so the failure counts
                            // toward maxRetries and returns 8 if no retry follows.
                            networkFailureCount++;
                            networkEvent = networkFailureCount < maxRetries || CommonUtil.DoubleUtil.isGreater(0.0, 0.0);
                            returnCode = 8;
                        }
                    }
                    networkFailure = true;
                }
                catch (IOException e)
                {
                    // An abort returns 519 without touching the failure counters.
                    if (abort.get())
                    {
                        returnCode = 519;
                    }
                    else
                    {
                        Log.warn("IOException: " + e.getMessage());

                        // The message is searched for error names. A null message skips both
                        // checks and goes to the bandwidth sample.
                        if (e.getMessage() != null && e.getMessage().contains("ENOENT"))
                        {
                            Log.warn("Blocked on file access: ", e);
                            returnCode = 8;
                        }
                        else if (e.getMessage() != null && e.getMessage().contains("ENOSPC"))
                        {
                            Log.warn("IOException: NO SPACE CHECK 1");
                            returnCode = 5;
                        }
                        else
                        {
                            try
                            {
                                BandwidthMonitor bw = BandwidthMonitor.getInstance();
                                bw.sample();
                                if (bw.getRate() < 8192.0)
                                {
                                    Log.warn("IOException: NO SPACE CHECK 2");
                                    returnCode = 5;
                                }
                                else
                                {
                                    returnCode = 7;
                                }
                            }
                            catch (Throwable t)
                            {
                                // Any problem with the bandwidth monitor is treated as no space.
                                returnCode = 5;
                            }
                        }
                        // Every IOException that is not an abort counts toward maxRetries,
                        // whatever code it was given.
                        networkFailureCount++;
                        double newProgress = asset.getProgress();
                        progressBefore = newProgress - progressBefore;
                        stats.bytes = (long) progressBefore;
                        networkFailure = true;
                        networkEvent = networkFailureCount < maxRetries || CommonUtil.DoubleUtil.isGreater(progressBefore, 0.0d);
                    }
                }
                catch (Throwable e)
                {
                    Log.warn("Network problem -- unknown error: " + e.getMessage());
                    // Only unexpected Throwables, apart from reaching the limit, raise
                    // stats.count.
                    stats.count++;
                    networkFailureCount++;
                    double newProgress = asset.getProgress();
                    progressBefore = newProgress - progressBefore;
                    stats.bytes = (long) progressBefore;
                    returnCode = 7;
                    networkFailure = true;
                    networkEvent = networkFailureCount < maxRetries || CommonUtil.DoubleUtil.isGreater(progressBefore, 0.0d);
                }

                // Too many failures or timeouts: the connection is not usable, stop retrying
                if (networkFailureCount >= maxRetries || timeoutCount >= maxRetries)
                {
                    Log.error("c[ " + state.assetId + "] No internet connection: connection not usable");
                    asset.setStatus2(toStatusCode(returnCode, true));
                    if (returnCode == 7)
                    {
                        returnCode = 518;
                    }
                    stats.count++;
                    return returnCode;
                }

                // Retry only after a failure that allows another attempt
                if (!networkFailure || !networkEvent || abort.get())
                {
                    return returnCode;
                }
            }
        }
        /**
         * 8, 16 and 515 all map to 5, 6 and 518 both map to 4, and any code not listed maps to 1.
         */
        public final int toStatusCode(int returnCode, boolean networkFailure)
        {
            switch (returnCode)
            {
                case 0:
                    return 10;
                case 6:
                    return 4;
                case 8:
                    return 5;
                case 9:
                    return 6;
                case 10:
                    return 7;
                case 12:
                    return 3;
                case 13:
                case 17:
                    return 11;
                case 16:
                    return 5;
                case 19:
                    return 12;
                case 20:
                    return 13;
                case 21:
                    return 14;
                case 23:
                    return 16;
                case 24:
                    return 17;
                case 27:
                    return 18;
                case 515:
                    return 5;
                case 518:
                    return 4;
                default:
                    return 1;
            }
        }

        public final synchronized boolean isRateLimitReady()
        {
            // This returns true at most once per minimum interval. lastActionTime moves only when
            // it returns true, so calls made in between do not push the window back.
            // Synchronization stops two threads from both passing.
            boolean result = (System.currentTimeMillis() - lastActionTime >= DownloadConfig.getMinUpdateInterval(state.observerHolder));
            if (result)
            {
                lastActionTime = System.currentTimeMillis();
            }
            return result;

        }

        public final int runDownload()throws Exception
        {
            if (Log.shouldLog(CnCLogLevel.DEBUG))
            {
                Log.debug("c[ " + state.assetId + "] DownloadItem");
            }

            int returnCode = 0;
            // This stays true for single-file downloads and is cleared only on the segmented path.
            stats.completed = true;
            context.onStop();
            int onCellular = CommonUtil.NetworkUtil.isOnCellular(state.context) ? 1 : 0;

            CommonUtil.NetworkUtil.logNetworkState(state.context);
            // 1 when on wifi, 0 when on a cellular network
            int useWifi = onCellular ^ 1;
            if (Log.shouldLog(CnCLogLevel.DEBUG))
            {
                if (useWifi == 0)
                {
                    Log.debug("USING CELL NETWORK");
                }
                else
                {
                    Log.debug("USING WIFI NETWORK");
                }
            }

            // A stop already recorded in control ends the call before any transfer. The stored
            // retries and count are combined into the result.
            if (control.isActive())
            {
                int failureCode = control.retries;
                int failCount = control.count;
                if (Log.shouldLog(CnCLogLevel.DEBUG))
                {
                    Log.debug("downloadItem(): Download being stopped: " + failureCode);
                }
                context.onError();
                return combineStatus(failureCode, failCount);
            }

            // A nonzero permission result blocks the download and is turned into a failure code.
            if (engine.checkPermissions() != 0)
            {
                int condition = engine.checkPermissions();
                if (Log.shouldLog(CnCLogLevel.INFO))
                {
                    Log.info("Downloads not permitted: " + condition);
                }
                context.onError();
                return toFailureCode(condition);
            }
            if (eventsEnabled)
            {
                ((ExecutorHook) engine.downloader).resume();
            }


            try
            {
                if (eventsEnabled)
                {
                    state.uploadMeter.markStart();
                    state.stallTimer.markStart();
                    state.downloadMeter.reset();
                    state.downloadMeter.markStart();
                }
                // The start event is sent at most once per thread, because retrying stays true for
                // every later run. It is skipped entirely when isDebug2 is set.
                if (!downloadRequest.isDebug2() && !retrying)
                {
                    retrying = true;
                    sendDownloadStartEvent();
                }

                // Content types 1 and 9 take the single-file path, and 4 and 10 the segmented
                // path. Any other type is logged and thrown.
                if (asset.getContentType() == 1 || asset.getContentType() == 9)
                {
                    int networkResponse;
                    if (Log.shouldLog(CnCLogLevel.DEBUG))
                    {
                        Log.debug("com.briridor.virtuososdk.TIMED_DOWNLOAD Start SINGLE " + (new Date().getTime() / 1000));
                    }
                    returnCode = 0;
                    // The whole retry sequence is repeated for as long as it returns 516, with no
                    // cap on the number of rounds. Each round gets a new, unset abort flag, so the
                    // 519 branch is never reached from here.
                    do
                    {
                        if (returnCode == 516)
                        {
                            if (Log.shouldLog(CnCLogLevel.DEBUG))
                            {

                                Log.debug("file download returned THROUGHPUT_DROP");
                            }
                        }
                        networkResponse = downloadWithRetry(useWifi, new AtomicBoolean(false));
                        returnCode = networkResponse;
                    }
                    while (networkResponse == 516);

                    if (control.isActive())
                    {
                        control.reset();
                    }
                    if (Log.shouldLog(CnCLogLevel.DEBUG))
                    {
                        Log.debug("com.briridor.virtuososdk.TIMED_DOWNLOAD Stop SINGLE " + (new Date().getTime() / 1000));
                    }
                }
                else if (asset.getContentType() == 4 || asset.getContentType() == 10)
                {
                    if (Log.shouldLog(CnCLogLevel.DEBUG))
                    {
                        Log.debug("com.briridor.virtuososdk.TIMED_DOWNLOAD Start HLS " + (new Date().getTime() / 1000));
                        Log.debug("DWLDMonitor Start HLS " + new Date());
                    }
                    // runSegmentedDownload must count this latch down, or the await below blocks
                    // this thread. An interrupt is only logged and the code carries on.
                    CountDownLatch done = new CountDownLatch(1);
                    runSegmentedDownload((IEngVSegmentedFile) asset, useWifi, done);
                    try
                    {
                        done.await();
                    }
                    catch (InterruptedException e)
                    {
                        if (Log.shouldLog(CnCLogLevel.DEBUG))
                        {
                            Log.debug("Handled exception " + e.getClass().getSimpleName());
                        }
                    }
                    if (control.isActive())
                    {
                        control.reset();
                    }
                    // The segmented result is taken from attemptCount and not from any return
                    // value.
                    returnCode = attemptCount.get();
                    stats.completed = false;
                    if (Log.shouldLog(CnCLogLevel.DEBUG))
                    {
                        Log.debug("com.briridor.virtuososdk.TIMED_DOWNLOAD Stop HLS " + (new Date().getTime() / 1000));
                        Log.debug("DWLDMonitor END HLS " + new Date());
                        Log.debug("END DOWNLOAD total reserved storage unaccounted " + state.lastRate);
                        Log.debug("END DOWNLOAD total reserved cell unaccounted" + state.allowanceUsed);
                    }
                }
                else
                {
                    Log.error("c[ " + state.assetId + "] downloadItem invalid contentType[" + asset.getContentType() + "]");
                    throw new RuntimeException("Invalid item for download");
                }
            }
            finally
            {
                // onError runs on every exit from the try block, including the invalid-type throw.
                // The early returns above call it themselves, so it follows onStop on every path.
                context.onError();
            }
            return returnCode;
        }
    }

}
