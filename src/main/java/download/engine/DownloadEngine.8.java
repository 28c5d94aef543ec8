/*
 * Holds the shared state of a download engine: settings and registry references, status bundles
 * with their timestamps, queued tasks and messages, a handler thread, locks with a condition, and
 * atomic slots for the active and pending download thread. Nested helpers measure throughput over
 * a time window, keep a stop flag with retry and count values, total progress bytes, map block
 * reason codes to names, and hold the per-thread state of a download worker. The throughput meter
 * needs markStart before its first record, and getThroughput reads the totals that record builds
 * up.
 */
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
    public ClientSettings clientSettings;
    public ConfigRegistry configRegistry;
    public EventQueue eventQueue;
    public SslFactories sslFactories;
        public MemoryStats memoryStats;
    public SegmentCallback segmentCallback;
    public Bundle statusBundle = new Bundle();
    public long progressTimestamp = 0L;
    public List<PendingTask> pendingTasks = new ArrayList<>();
    public Bundle lastBundle = null;
    public long notifyTimestamp = 0L;
    public NetworkMonitor.Listener networkListener;
    public CnCReentrantLock conditionLock;
    public VirtuosoEngineStatus engineStatus = null;
    /**
     * Both thread slots start empty, and AtomicReference lets any thread read or swap the worker
     * in one atomic step.
     */
    public final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);
    public final AtomicReference<DownloadThread> pendingThread = new AtomicReference<>(null);
    public final List<Message> pendingMessages = new ArrayList<>();
    public ProgressCounter progress = new ProgressCounter();
    public HandlerThread handlerThread;
    public Handler handler;
    public DownloadState state;
    public EngineContext engineContext;
    public CnCReentrantLock lock;
    public CnCReentrantLock.Holder lockHolder;
    public Condition condition;

    /**
     * Measures throughput in megabits per second over a window of elapsed time.
     */
    public static class ThroughputMeter implements ThroughputSource {
        /**
         * Byte total and elapsed milliseconds for the current window, which getThroughput divides
         * one by the other.
         */
        public double bytes = 0.0;
        public long elapsed = 0L;
        public long lastTime = 0L;
        /**
         * The default of Long.MAX_VALUE means the window never fills, so the totals keep growing
         * until reset is called.
         */
        public long maxElapsed = Long.MAX_VALUE;

        public ThroughputMeter() {}

        public ThroughputMeter(long maxElapsed) {
            this.maxElapsed = maxElapsed;
        }

        @Override
        public double getThroughput() {
            long elapsed = this.elapsed;
            // Milliseconds are cut to whole seconds by integer division, so 1999 ms counts as 1 s,
            // and anything under 1000 ms returns 0.0 instead of dividing by zero.
            long seconds = elapsed / 1000L;
            if (seconds > 0L) {
                // Dividing by 131072 bytes (1,048,576 bits) gives megabits, so 1,310,720 bytes
                // over 5000 ms is 10 / 5 = 2.0.
                return bytes / 131072.0 / seconds;
            }
            return 0.0;
        }

        /**
         * Leaves lastTime untouched, so the next record still measures its gap from the last
         * recorded time.
         */
        public void reset() {
            elapsed = 0L;
            bytes = 0.0;
        }

        // Starts over once the window is full.
        public synchronized void record(long count) {
            long time = new Date().getTime();
            long elapsed = this.elapsed;
            // A full window discards this call's count and sets both totals to zero, so with
            // maxElapsed 10000 and elapsed 10000 the next sample only clears the window.
            if (elapsed >= maxElapsed) {
                bytes = 0.0;
                this.elapsed = 0L;
            } else {
                // Each call adds the gap since the previous call or markStart, and lastTime starts
                // at 0, so calling markStart first keeps the first gap from spanning the whole
                // epoch.
                this.elapsed = elapsed + (time - lastTime);
                bytes += (double) count;
            }
            // Set on both branches, so the next gap always starts from this call.
            lastTime = time;
        }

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
        /**
         * The volatile flag can be read without the lock, while retries and count are only cleared
         * together with it inside the synchronized reset.
         */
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

        /**
         * Only the byte total is updated under the object lock, while count and completed are
         * plain fields.
         */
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
            // Codes 0 to 9 map to fixed names, so 4 returns DOWNLOAD_BLOCKED_STORAGE, while -1 or
            // 10 go to the default.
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
        /**
         * The attempt and retry counters and the abort request are atomic, so other threads can
         * update them while the worker runs, and among the boolean flags below only cancelling is
         * volatile.
         */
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
        public DownloadState state;
        public EngineStateListener context;
        public DownloadListener downloadStore;
        public ProgressCounter stats;
        public DownloadFlags control;
        public Bundle extras;
        public IEngVAsset asset;
        public AtomicBoolean flagAtomic;
        public String assetPath;
    }

}
