/*
 * Holds the shared state of a download engine in public fields: its callback, stop request,
 * settings bundles, asset and media stores, locks with a condition, and two atomic slots for an
 * active and a pending DownloadThread. StopRequest keeps a stop flag with a code and reason under
 * its own monitor. DownloadState bundles one download's context, identifiers, storage and cellular
 * quota figures, a lock with its condition, and three throughput meters. BlockReason maps integer
 * block codes to names, and DownloadThread ties a thread to its engine, state and asset.
 */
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

/**
 * As a RejectedExecutionHandler, an executor configured with this object hands it any task that
 * executor cannot accept.
 */
public final class DownloadEngine implements DownloadEngine2, EngineStateListener, RejectedExecutionHandler
{
    /**
     * Atomic, so any thread can read or flip the cancel flag without taking one of the engine's
     * locks.
     */
    public AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Boxed so it starts as null, which no int result code can be confused with.
     */
    public Integer cancelResult = null;
    public boolean skipThrottle = false;
    public CountDownLatch latch;
    public final DownloadCallback callback;
    public final StopRequest stopRequest;
    public final Bundle settings;
    public AssetStore assetStore;
    public KeyInfo keyInfo;
    public long lastCheckTime = 0L;
        public SSLSocketFactory socketFactory = null;
        public boolean finished = false;
        public final FileFactory fileFactory;
        public SegmentParser parser;
        public ClientInfo clientInfo;
    public EngineContext engineContext;
    public SegmentObserver segmentObserver;
    public Bundle configuration = null;
    public MediaRegistry mediaRegistry;
    public ConnectivityHelper.Listener connectivityListener;
    public PowerMonitor powerMonitor;
    public Condition stateCondition;
    public VirtuosoEngineStatus engineStatus = null;
    public Bundle extras = new Bundle();
    /**
     * Both thread slots start null, meaning no thread; AtomicReference lets callers swap or clear
     * a slot as one atomic step.
     */
    public final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);
    public final AtomicReference<DownloadThread> pendingThread = new AtomicReference<>(null);
    public long startTime = 0L;
    public final List<Message> pendingMessages = new ArrayList<>();
    public List<ActiveSegment> listeners = new ArrayList<>();
    public List<ActiveSegment> listeners2 = new ArrayList<>();
    public HandlerThread handlerThread;
    public CnCReentrantLock lock;
    public CnCReentrantLock stateLock;

    /**
     * Pairs an engine with a thread; both fields stay null until a caller assigns them.
     */
    public static class ThreadBinding
    {
        public DownloadEngine engine;
        public DownloadThread thread;

        public ThreadBinding() {}
    }

    public static class StopRequest
    {
        /**
         * Volatile, so an unsynchronized read still sees the latest write, while the accessors
         * below also go through the object's monitor.
         */
        public volatile boolean requested = false;
        public int code = 0;
        public int reason = 0;

        /**
         * Clears flag, code and reason inside one synchronized call, so another synchronized call
         * on this object never sees a half-cleared request.
         */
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

        /**
         * Touches only the flag; code and reason keep whatever values they held.
         */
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
        /**
         * Allowed, current and reserved amounts for storage and cellular use all start at 0.0 and
         * are kept as doubles.
         */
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
        /**
         * Created from the lock above, so a thread must hold that lock before awaiting or
         * signalling this condition.
         */
        public final Condition condition = lock.newCondition();
        public ThroughputMeter throughput = new ThroughputMeter();
        public ThroughputMeter totalThroughput = new ThroughputMeter();
        /**
         * Built with an explicit argument, unlike the other two meters, which use the no-argument
         * constructor.
         */
        public ThroughputMeter recentThroughput = new ThroughputMeter(15000L);
    }

    public static final class BlockReason
    {
        /**
         * Codes 0 to 9 each map to one fixed name; any other value, negative ones included, falls
         * to the default. For example, nameOf(3) returns DOWNLOAD_BLOCKED_HEADROOM and nameOf(10)
         * returns INVALID_BLOCK.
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

    /**
     * A Thread subclass that carries its engine, its download state, the asset and that asset's
     * path.
     */
    public static class DownloadThread extends Thread
    {
        /**
         * Starts at zero and is atomic, so the retry count can be raised from another thread
         * without a lock.
         */
        public AtomicInteger retryCount = new AtomicInteger();
        public DownloadEngine engine;
        public final DownloadState state;
        public IEngVAsset asset;
        public String assetPath;
    }
}
