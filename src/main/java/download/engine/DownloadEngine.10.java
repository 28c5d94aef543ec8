package download.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import download.media.model.AssetStore;
import download.media.model.FileFactory;
import download.media.model.KeyInfo;
import download.media.model.MediaRegistry;
import download.media.model.Segment;
import download.media.model.SegmentParser;
import download.system.ConnectivityHelper;
import download.system.PowerMonitor;
import download.system.StorageInfo;
import shared.api.model.ClientInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import javax.net.ssl.SSLSocketFactory;

public final class DownloadEngine implements DownloadEngine2, EngineStateListener, RejectedExecutionHandler
{
    public SegmentObserver segmentObserver;
    public VirtuosoEngineStatus engineStatus = null;
    public Bundle extras = new Bundle();
    public final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);
    public final AtomicReference<DownloadThread> pendingThread = new AtomicReference<>(null);
    public long startTime = 0L;
    public final List<Message> pendingMessages = new ArrayList<>();
    public List<ActiveSegment> listeners = new ArrayList<>();
    public List<ActiveSegment> listeners2 = new ArrayList<>();
    public Bundle configuration = null;
    public StopRequest stopRequest = new StopRequest();
    public long lastCheckTime = 0L;
    public HandlerThread handlerThread;
    public DownloadState downloadState;
    public EngineContext engineContext;
    public MediaRegistry mediaRegistry;
    public ConnectivityHelper.Listener connectivityListener;
    public PowerMonitor powerMonitor;
    public CnCReentrantLock lock;
    public CnCReentrantLock stateLock;
    public Condition stateCondition;

    public static class ThreadBinding
    {
        public DownloadEngine engine;
        public DownloadThread thread;

        public ThreadBinding() {}
    }

    /**
     * Stop flag plus the code and reason passed on to stopResult when a download loop sees it.
     */
    public static class StopRequest
    {
        public volatile boolean requested = false;
        public int code = 0;
        public int reason = 0;

        public synchronized void reset()
        {
            requested = false;
            code = 0;
            reason = 0;
        }

        public synchronized boolean isRequested()
        {
            return requested;
        }

        public synchronized void setRequested(boolean value)
        {
            requested = value;
        }
    }

    public static final class DownloadState
    {
        public Context context;
        public String id;
        public AssetStore assetStore;
        public DownloadCallback callback;
        public IPrepareURLObserver prepareUrlObserver;
        public DownloadSettings downloadSettings;
        public long startTime;
        public boolean blocked = false;
        public int blockReason = 0;
        public double allowedStorage = 0.0;
        public double allowedCell = 0.0;
        public double currentStorage = 0.0;
        public double reservedStorage = 0.0;
        public double currentCell = 0.0;
        public double reservedCell = 0.0;
        public int errorCount = 0;
        public long lastUpdate = 0L;
        public AtomicBoolean stopping = new AtomicBoolean(false);
        public final ReentrantLock lock = new ReentrantLock();
        public final Condition condition = lock.newCondition();
        public ThroughputMeter throughput = new ThroughputMeter();
        public ThroughputMeter totalThroughput = new ThroughputMeter();
        public ThroughputMeter recentThroughput = new ThroughputMeter(15000L);
    }

    public static final class BlockReason
    {
        /**
         * Maps a block reason code to its name; any value outside 0 to 9 gives "INVALID_BLOCK".
         */
        public static String nameOf(int reason)
        {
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

    public static class DownloadThread extends Thread
    {
        public String identifier;
        public boolean started;
        public AtomicBoolean cancelled = new AtomicBoolean(false);
        public Integer cancelResult = null;
        public AtomicInteger retryCount = new AtomicInteger();
        public boolean skipThrottle = false;
        public SSLSocketFactory socketFactory = null;
        public volatile boolean running = false;
        public boolean finished = false;
        public boolean allowPartial;
        public CountDownLatch latch;
        public DownloadEngine engine;
        public final DownloadState state;
        public final DownloadCallback callback;
        public final StopRequest stopRequest;
        public final FileFactory fileFactory;
        public SegmentParser parser;
        public KeyInfo keyInfo;
        public final Bundle settings;
        public IEngVAsset asset;
        public String assetPath;
        public ClientInfo clientInfo;

        /**
         * Copies input into file, appending to any bytes already there, and returns 0 on
         * completion or 519 if abort is set when it ends. Other codes come from cancel, cell,
         * Wi-Fi, storage, throughput, stop and stream checks. An IOException is rethrown unless
         * free space is nearly gone.
         */
        @SuppressLint("NewApi")
        public final int downloadFile(InputStream input, Object target, File file, double expectedSize, int networkType,
                                      boolean segmented, AtomicBoolean abort) throws Exception
        {
            boolean notSegmented = !segmented;
            IEngVFile engineFile = null;
            Segment segment;
            if (segmented) {
                segment = (Segment) target;
            } else {
                segment = null;
            }
            if (notSegmented) {
                engineFile = (IEngVFile) this.asset;
            }
            FileOutputStream output;
            try {
                // Append mode lets a resumed download continue after the bytes already on disk;
                // file.length() below becomes the starting count.
                output = new FileOutputStream(file, true);
            } catch (FileNotFoundException e) {
                CnCLogger.Log.warn("wait and retry - file not found: " + file.getName());
                // Only one retry is made after 100 ms. A second FileNotFoundException is not
                // caught here and leaves the method.
                try {
                    Thread.sleep(100L);
                    if (cancelled.get() || abort.get()) {
                        return 519;
                    }
                    output = new FileOutputStream(file, true);
                } catch (InterruptedException e1) {
                    CnCLogger.Log.error("file not found: " + file.getName() + " " + e1.getMessage());
                    return 8;
                }
            }
            InputStream bufferedInput = new BufferedInputStream(input, DownloadConfig.getInstance().getBufferSize());
            // Only an encrypted segment whose path ends in ".key" takes the key path: it uses
            // 4096-byte reads, ignores storage shortage, and writes nothing until the whole key is
            // buffered.
            boolean keyFile = segmented && segment.isEncrypted() && file.getPath().endsWith(".key");
            // Encryption key files are collected in memory and written out in one piece.
            byte[] keyBytes = new byte[0];
            int keyOffset;
            if (keyFile) {
                // The key buffer is sized from expectedSize, so this cast assumes the key's
                // expected size fits in an int.
                keyBytes = new byte[(int) expectedSize];
                keyOffset = 0;
            } else {
                keyOffset = -1;
            }
            long totalBytes = file.length();
            // A key file counts from zero whatever is already on disk, since its bytes are written
            // in one encrypted piece.
            if (keyFile && totalBytes > 0L) {
                CnCLogger.Log.warn("encryption key file starting with non-zero bytes file");
                totalBytes = 0L;
            }
            long progressThreshold;
            if (segmented) {
                ISegmentedAsset segmentedAsset = (IEngVSegmentedFile) this.asset;
                if (segmentedAsset.getContentType() == 8
                        && segmentedAsset.getTotalSegments() < DownloadSettings.getSegmentThreshold(state.downloadSettings)) {
                    // Progress step for a short segmented asset of content type 8 is per segment.
                    // With a 400,000-byte segment and a percent of 5, the step is 4,000 * 5 =
                    // 20,000 bytes.
                    progressThreshold = (long) (expectedSize * 0.01) * DownloadSettings.getProgressPercent(state.downloadSettings);
                } else {
                    // For other segmented assets the step is 0.5% of the whole asset per percent
                    // unit. With a 200,000,000-byte asset and a percent of 2, the step is 2 *
                    // 1,000,000 = 2,000,000 bytes.
                    progressThreshold = DownloadSettings.getProgressPercent(state.downloadSettings)
                            * (long) (segmentedAsset.getExpectedSize() * 0.005);
                }
            } else {
                // With a 10,000,000-byte file and a percent of 5, progress is pushed every 5 *
                // 100,000 = 500,000 bytes. Below 100 expected bytes the cast gives 0, so every
                // read reports.
                progressThreshold = DownloadSettings.getProgressPercent(state.downloadSettings) * (long) (expectedSize * 0.01);
            }
            // This value is used only to set how often cellular bytes are reported. For a
            // 10,000,000-byte file it is 100,000; segments always use 131072.
            int flushThreshold = (int) (0.01 * expectedSize);
            if (segmented) {
                flushThreshold = 131072;
            }
            // Stop requests are polled every half of a small file or every 196608 bytes. For
            // example, 100,000 expected bytes gives a 50,000-byte interval. An expected size under
            // 2 gives 0, so every read checks.
            int stopCheckInterval = expectedSize < 196608.0 ? (int) (expectedSize * 0.5) : 196608;
            int reportThreshold;
            if (networkType == 0) {
                // On cellular, usage is reported at least every 131072 bytes, or sooner if the
                // flush threshold is smaller.
                reportThreshold = 131072;
                if (flushThreshold <= 131072) {
                    reportThreshold = flushThreshold;
                }
            } else {
                reportThreshold = flushThreshold;
            }
            if (notSegmented) {
                this.asset.setCurrentSize(totalBytes);
            } else {
                segment.setCurrentSize(totalBytes);
            }
            long maxThroughput = -1L;
            boolean done = false;
            boolean awaitedReserve = false;
            int bytesSinceProgress = 0;
            int bytesSinceStopCheck = 0;
            int unreportedBytes = 0;
            try {
                while (!done) {
                    // Once a segment has waited for reserve completion, abort no longer ends the
                    // loop; the download runs to EOF or another exit.
                    if (abort.get() && !awaitedReserve) {
                        break;
                    }
                    if (cancelled.get()) {
                        this.stopRequest.reset();
                        return cancelResult;
                    }
                    int bufferSize;
                    if (keyFile) {
                        bufferSize = 4096;
                    } else {
                        bufferSize = DownloadConfig.getInstance().getBufferSize();
                    }
                    double currentBytes = totalBytes;
                    // The next read is capped at the bytes still expected. With 100,000 expected,
                    // 98,000 done and an 8192-byte buffer, it is 2,000. When nothing remains or
                    // the size is unknown, a full buffer is used.
                    int nextExpected = (int) Math.min(bufferSize, Math.max(0.0, expectedSize - currentBytes));
                    if (nextExpected <= 0) {
                        nextExpected = bufferSize;
                    }
                    // Network type 0 is cellular, 1 is Wi-Fi.
                    if (networkType == 0) {
                        if (!settings.getBoolean("enable_download_cell", true)) {
                            return 1;
                        }
                        // If the full cell reservation fails, whatever cell allowance remains is
                        // reserved instead and the read shrinks to it. Key files never take a
                        // partial amount.
                        if (!DownloadEngine.reserveCell(engine, nextExpected)) {
                            int remainingCell = (int) DownloadEngine.getRemainingCell(engine);
                            if (remainingCell > 0 && !keyFile && DownloadEngine.reserveCell(engine, remainingCell)) {
                                if (remainingCell < nextExpected) {
                                    nextExpected = remainingCell;
                                }
                            } else {
                                remainingCell = 0;
                            }
                            if (remainingCell <= 0) {
                                CnCLogger logger = CnCLogger.Log;
                                if (logger.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                                    logger.info("c[ " + state.id + "] "
                                            + String.format(Locale.US,
                                            "Aborting blocked cell  Allowed Cell: %1$,.2f Current Usage: %2$,.2f",
                                            state.allowedCell, state.currentCell)
                                            + " next expected:" + nextExpected);
                                }
                                return 1;
                            }
                        }
                    } else if (networkType == 1) {
                        if (!settings.getBoolean("enable_download_wifi", true)) {
                            return blockedResult(7);
                        }
                    }
                    int allowedBytes;
                    // On a failed storage reservation the same amount is released, then the
                    // currently available storage, capped at nextExpected, is reserved instead.
                    if (!engine.reserveStorage(nextExpected)) {
                        if (!keyFile) {
                            DownloadEngine.releaseStorage(engine, nextExpected);
                            // A segment waits at most once for reserve completion in this call,
                            // and only if that wait reports true.
                            if (segmented && !awaitedReserve) {
                                if (engine.awaitReserveComplete()) {
                                    CnCLogger logger = CnCLogger.Log;
                                    if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        logger.debug("segment download thread await on reserve complete");
                                    }
                                    awaitedReserve = true;
                                }
                            }
                            allowedBytes = (int) engine.getAvailableStorage();
                            if (allowedBytes > 0) {
                                if (allowedBytes > nextExpected) {
                                    allowedBytes = nextExpected;
                                }
                                if (!engine.reserveStorage(allowedBytes)) {
                                    DownloadEngine.releaseStorage(engine, allowedBytes);
                                }
                            }
                            CnCLogger logger = CnCLogger.Log;
                            if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                Locale locale = Locale.US;
                                logger.debug("Storage reported not okay - {\"storage_data\":{\"allowed_storage\" : "
                                        + String.format(locale, "%1$,.2f", Double.valueOf(state.allowedStorage))
                                        + ", \"allowed_cell\" : "
                                        + String.format(locale, "%1$,.2f", state.allowedCell)
                                        + ", \"current_storage\" : "
                                        + String.format(locale, "%1$,.2f", Double.valueOf(state.currentStorage))
                                        + ", \"current_cell\" : "
                                        + String.format(locale, "%1$,.2f", Double.valueOf(state.currentCell))
                                        + "}, \"storage_increase_calc_data\" : { \"buffer_size\" : "
                                        + bufferSize + ", \"expected_size\" : "
                                        + String.format(locale, "%1$,.2f", Double.valueOf(expectedSize))
                                        + ", \"total_bytes\" : " + totalBytes
                                        + ", \"next_expected_storage\" : " + nextExpected + " } }");
                            }
                            // With no storage left, the pending cell reservation is returned and
                            // the size reached so far is saved before returning 5.
                            if (allowedBytes <= 0) {
                                DownloadEngine.releaseCell(engine, nextExpected);
                                if (!notSegmented) {
                                    segment.setCurrentSize(currentBytes);
                                } else {
                                    this.asset.setCurrentSize(currentBytes);
                                }
                                return 5;
                            }
                            // Cell allowance for the bytes that storage could not cover is handed
                            // back.
                            if (allowedBytes < nextExpected) {
                                DownloadEngine.releaseCell(engine, nextExpected - allowedBytes);
                            }
                        } else {
                            CnCLogger logger = CnCLogger.Log;
                            if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                logger.debug("Storage reported not okay on encryption key segment - continuing");
                            }
                            allowedBytes = nextExpected;
                        }
                    } else {
                        allowedBytes = nextExpected;
                    }
                    // Non-key reads shrink to the reserved amount, so storage and cell counts
                    // match the buffer actually read.
                    if (!keyFile) {
                        bufferSize = allowedBytes;
                    }
                    // A zero-length buffer would make read() return 0, which below is treated as a
                    // corrupt stream.
                    if (bufferSize == 0) {
                        bufferSize = DownloadConfig.getInstance().getBufferSize();
                        engine.reserveStorage(bufferSize);
                        DownloadEngine.reserveCell(engine, bufferSize);
                    }
                    long currentThroughput = (long) state.throughput.getRate();
                    // A drop below 66% of the best rate seen in this call ends it with 516. With a
                    // peak of 1,000,000, anything under 660,000 stops. No check runs until a peak
                    // has been recorded, since it starts at -1.
                    long minThroughput = (long) (maxThroughput * 0.66);
                    if (maxThroughput > 0L && minThroughput > currentThroughput) {
                        CnCLogger logger = CnCLogger.Log;
                        if (logger.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                            logger.verbose("throughput dropped max = " + maxThroughput + " check = " + minThroughput
                                    + " current = " + currentThroughput);
                        }
                        DownloadEngine.releaseStorage(engine, bufferSize);
                        return 516;
                    }
                    byte[] buffer = new byte[bufferSize];
                    int read = bufferedInput.read(buffer);
                    // Both outcomes give back this buffer's storage and cell reservations. Only -1
                    // is a normal end; a 0-byte read is treated as corruption.
                    if (read <= 0) {
                        DownloadEngine.releaseStorage(engine, bufferSize);
                        DownloadEngine.releaseCell(engine, bufferSize);
                        if (read < 0) {
                            CnCLogger logger = CnCLogger.Log;
                            if (logger.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                                logger.info("c[ " + state.id + "] reached EOF");
                            }
                            done = true;
                            continue;
                        }
                        CnCLogger.Log.error("File corrupt: End of stream not found");
                        return 8;
                    }
                    bytesSinceProgress += read;
                    bytesSinceStopCheck += read;
                    unreportedBytes += read;
                    long readBytes = read;
                    totalBytes += readBytes;
                    int nextKeyOffset;
                    byte[] keyBuffer;
                    if (keyFile) {
                        if (keyOffset >= 0) {
                            nextKeyOffset = keyOffset + read;
                            int keySize = (int) expectedSize;
                            // Key bytes beyond the expected size grow the buffer rather than being
                            // dropped.
                            if (nextKeyOffset > keySize) {
                                CnCLogger.Log.warn("encryption key bytes > expected size");
                                keyBuffer = new byte[nextKeyOffset];
                                System.arraycopy(keyBytes, 0, keyBuffer, 0, keyOffset);
                            } else {
                                keyBuffer = keyBytes;
                            }
                            System.arraycopy(buffer, 0, keyBuffer, keyOffset, read);
                            // The key is encrypted and written once the expected length is
                            // reached. Offset -1 then marks later reads as counted but not
                            // written.
                            if (nextKeyOffset >= keySize) {
                                output.write(KeyCipher.encrypt(KeyCipher.deriveKey(keyInfo), keyBuffer));
                                nextKeyOffset = -1;
                            }
                        } else {
                            keyBuffer = keyBytes;
                            nextKeyOffset = keyOffset;
                        }
                    } else {
                        keyBuffer = keyBytes;
                        nextKeyOffset = keyOffset;
                        output.write(buffer, 0, read);
                    }
                    // Reservations were made for the whole buffer; the part a short read did not
                    // fill is returned.
                    int unusedBytes = bufferSize - read;
                    if (networkType == 0) {
                        DownloadEngine.addCellUsage(engine, read);
                        DownloadEngine.releaseCell(engine, unusedBytes);
                    }
                    DownloadEngine.addDownloaded(engine, read);
                    if (read != bufferSize) {
                        DownloadEngine.releaseStorage(engine, unusedBytes);
                    }
                    state.recentThroughput.addBytes(readBytes);
                    state.throughput.addBytes(readBytes);
                    state.totalThroughput.addBytes(readBytes);
                    long throughput = (long) state.throughput.getRate();
                    // Casting an infinite rate to long gives Long.MAX_VALUE; such readings are
                    // never taken as the peak.
                    if (throughput < Long.MAX_VALUE && maxThroughput < throughput) {
                        maxThroughput = throughput;
                    }
                    if (unreportedBytes >= reportThreshold) {
                        // Only cellular bytes are reported; the counter is reset on every network
                        // type.
                        if (networkType == 0) {
                            reportDownloadedBytes(unreportedBytes, false);
                        }
                        unreportedBytes = 0;
                    }
                    if (bytesSinceProgress >= progressThreshold) {
                        if (notSegmented) {
                            // Once expected size is reached, the size is set directly instead of
                            // going through updateProgress.
                            if (totalBytes >= (long) expectedSize) {
                                this.asset.setCurrentSize(totalBytes);
                            } else {
                                updateProgress((double) totalBytes);
                            }
                        } else {
                            segment.setCurrentSize((double) totalBytes);
                            if (!cancelled.get()) {
                                updateSegmentProgress((IEngVSegmentedFile) this.asset, segment);
                            }
                        }
                        bytesSinceProgress = 0;
                    } else if (DownloadSettings.getProgressInterval(state.downloadSettings) < Long.MAX_VALUE) {
                        if (isProgressDue()) {
                            double current = totalBytes;
                            if (notSegmented) {
                                updateProgress(current);
                            } else {
                                segment.setCurrentSize(current);
                                if (!cancelled.get()) {
                                    updateSegmentProgress((IEngVSegmentedFile) this.asset, segment);
                                }
                            }
                        }
                    }
                    if (bytesSinceStopCheck >= stopCheckInterval) {
                        if (this.stopRequest.isRequested()) {
                            StopRequest request = this.stopRequest;
                            int code = request.code;
                            int reason = request.reason;
                            CnCLogger logger = CnCLogger.Log;
                            if (logger.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                                logger.info("downloadItem(): Download being stopped: " + code + " reason: " + reason);
                            }
                            // Only a non-segmented download clears the stop request; for segments
                            // it stays set after this returns.
                            if (!segmented) {
                                this.stopRequest.reset();
                            }
                            return stopResult(code, reason);
                        }
                        // Carries forward a key buffer that may have been enlarged on this read.
                        keyBytes = keyBuffer;
                        bytesSinceStopCheck = 0;
                    } else {
                        keyBytes = keyBuffer;
                    }
                    if (segmented && !skipThrottle) {
                        try {
                            // Segment reads pause 1 ms unless skipThrottle is set. An interrupt
                            // here is swallowed, and sleep() clears the thread's interrupt flag
                            // when it throws.
                            Thread.sleep(1L);
                        } catch (InterruptedException e) {
                            // keep downloading
                        }
                    }
                    keyOffset = nextKeyOffset;
                    // A segment's current size only changes at progress points, so this end check
                    // takes effect after such an update. allowPartial keeps reading until EOF.
                    if (!allowPartial && segmented && segment.getCurrentSize() >= segment.getExpectedSize()) {
                        done = true;
                    }
                }
            } catch (IOException e) {
                // A failed read or write on a nearly full disk is reported as a storage block.
                try {
                    StorageInfo storageInfo = StorageInfo.getInstance();
                    storageInfo.refresh();
                    // Under 8192 bytes free, the IOException is turned into result 5; otherwise
                    // the original exception is rethrown.
                    if (storageInfo.isAvailable() && storageInfo.getFreeSpace() < 8192.0) {
                        return 5;
                    }
                } catch (Exception ignored) {
                    // fall through to rethrow the original error
                }
                throw e;
            } finally {
                // Runs on every exit, including early returns, so cellular bytes read since the
                // last report are still counted.
                if (unreportedBytes > 0 && networkType == 0) {
                    reportDownloadedBytes(unreportedBytes, false);
                }
                try {
                    CnCLogger logger = CnCLogger.Log;
                    if (logger.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                        logger.verbose("c[ " + state.id + "] DownloadThread: closing istream");
                    }
                    bufferedInput.close();
                } catch (SocketException e) {
                    // ignored
                } catch (IOException e) {
                    CnCLogger.Log.error("c[ " + state.id + "] Caught IOException while closing istream: ", e);
                }
                try {
                    CnCLogger logger = CnCLogger.Log;
                    if (logger.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                        logger.verbose("c[ " + state.id + "] downloadFile(): closing ostream");
                    }
                    output.close();
                } catch (IOException e) {
                    CnCLogger.Log.error("c[ " + state.id + "] Caught IOException while closing ostream: ", e);
                }
            }
            // Final size comes from the file itself, so a key file records its encrypted length.
            double finalSize = file.length();
            if (notSegmented) {
                engineFile.setCurrentSize(finalSize);
                // An unknown content length is taken from the finished file unless aborted;
                // pending is cleared only when expected and current sizes match.
                if (!abort.get() && engineFile.getContentLength() <= 0.0) {
                    engineFile.setExpectedSize(finalSize);
                    engineFile.setContentLength(finalSize);
                }
                if (!abort.get() && CommonUtil.Numbers.areEqual(engineFile.getExpectedSize(), engineFile.getCurrentSize())) {
                    engineFile.setPending(false);
                }
            } else {
                segment.setCurrentSize(finalSize);
                // A key file, a non-aborted segment with unknown length, or any segment without
                // allowPartial takes the file size as both its expected size and its content
                // length.
                if (keyFile || !abort.get() && segment.getContentLength() <= 0.0 || !allowPartial) {
                    segment.setExpectedSize(finalSize);
                    segment.setContentLength(finalSize);
                }
            }
            return abort.get() ? 519 : 0;
        }
    }
}
