/*
 * Declares a download engine whose state lives in public fields, plus nested helper types: a
 * per-download state record, a lookup from block-reason code to name, a throughput meter, a byte
 * counter, synchronized activity flags, a slot pairing an engine with a thread, and a thread
 * subclass that carries per-download references. None of the methods here drives a download; the
 * nested types record counts, times and flags that callers update and read. A ThroughputMeter
 * needs start() before its first update(), because each update measures elapsed time from
 * lastTime.
 */
package download.engine;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Message;
import net.ralmero.keystore.SslFactories;
import app.download.api.BackplaneSettingsBuilder;
import app.download.api.ConfigRegistry;
import app.download.api.SegmentRecord;
import app.download.api.SegmentedAssetManager;
import app.download.api.VirtuosoEventQueue;
import app.download.engine.model.data.concurrent.CnCThread;
import app.download.api.concurrent.CnCThreadPoolExecutor;
import app.download.api.concurrent.NamedTask;
import app.download.api.concurrent.PrioritizedTask;
import app.filewatch.NetworkMonitor;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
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

/**
 * Download engine holding the download executors, the download threads and their state.
 */
public final class DownloadEngine implements DownloadEngine2, EngineStateListener, RejectedExecutionHandler {
		public final Bundle requestExtras = new Bundle();
    public Bundle extras2 = new Bundle(), extras = new Bundle();
    /**
     * Starts as null; the AtomicReference lets threads swap or clear the value atomically.
     */
    public final AtomicReference<DownloadThread> nextThread = new AtomicReference<DownloadThread>(null);
    public OrderedBlockingDeque<PrioritizedTask> messageQueue2;
	
    /**
     * Static and not final, so every engine instance shares this one value and any assignment
     * changes it for all of them.
     */
    public static Integer maxRetries = 3;

    public VirtuosoEngineStatus engineStatus = null;
    
    public long timestamp = 0;
	
    public SslFactories keyStore = null;
    
    public ExecutorService executor;

    public final List<Message> messageQueue = new ArrayList<Message>();
    
    public final Object lock = new Object();
    
    public ExecutorService downloadExecutor;

    /*
     * Thread synchronization object controlling access to list
     */
    public CnCReentrantLock stateLock;
	
	public CnCThreadPoolExecutor downloader;
    public DownloadState config2;
    public long startTime = 0;
    public ConfigRegistry settings;
    public BackplaneSettingsBuilder fileStore;
    public VirtuosoEventQueue dataStore;
    public NetworkMonitor.NetworkStatus networkMonitor;
    public CnCReentrantLock generalLock;
    public Condition condition;

    /**
     * Groups the values for one download: rates, counters, meters, the asset and the listener.
     */
    public static final class DownloadState
    {
        public IPrepareURLObserver observer;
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
        public long lastUpdate = 0;
        public AtomicBoolean cancelled = new AtomicBoolean(false);

        public final ReentrantLock stateLock = new ReentrantLock();
        /**
         * Derived from stateLock, so a thread must hold stateLock to await or signal this
         * condition, as ReentrantLock requires.
         */
        public final Condition stateChanged = stateLock.newCondition();

        public ThroughputMeter downloadMeter = new ThroughputMeter();
        public ThroughputMeter uploadMeter = new ThroughputMeter();
        /**
         * A 15000 ms threshold: once elapsed reaches 15 s, the next update() clears the totals
         * instead of adding to them.
         */
        public ThroughputMeter stallTimer = new ThroughputMeter(15 * 1000);

        public Context context;

        public SegmentedAssetManager asset;
        public String assetId;

        public DownloadListener flags;

    }

    public static final class BlockReason
    {
        /**
         * Codes 0 to 9 map to fixed names, and any other value, negative ones included, gives
         * INVALID_BLOCK. For example, 3 gives DOWNLOAD_BLOCKED_HEADROOM.
         */
        public static String blockReasonName(int reason)
        {
            switch (reason)
            {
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
                case 0:
                    return "DOWNLOAD_ALLOWED";
                default:
                    return "INVALID_BLOCK";
            }
        }
    }

    /**
     * Measures the amount of data received over the time elapsed between updates.
     */
    public static class ThroughputMeter implements ThroughputSource
    {
        public double bytes = 0.0;
        public long elapsed = 0L;
        public long lastTime = 0L;
        /**
         * With the default of Long.MAX_VALUE, elapsed can never reach the threshold in practice,
         * so a meter built with the no-arg constructor only clears when reset() is called.
         */
        public long resetThreshold = Long.MAX_VALUE;

        public ThroughputMeter() {}

        public ThroughputMeter(long resetThreshold)
        {
            this.resetThreshold = resetThreshold;
        }

        @Override
        public double getThroughput()
        {
            long elapsedMillis = elapsed;
            // Integer division truncates elapsed to whole seconds, so anything under 1000 ms
            // returns 0. For example, 262144 bytes over 2500 ms gives seconds = 2, and 262144 /
            // 131072 / 2 = 1.0.
            long seconds = elapsedMillis / 1000L;
            if (seconds > 0L)
            {
                // bytes to megabits, per second
                return bytes / 131072.0 / seconds;
            }
            return 0.0;
        }

        /**
         * Leaves lastTime as it is, so the next update() still counts the time since the previous
         * update or start().
         */
        public void reset()
        {
            elapsed = 0L;
            bytes = 0.0;
        }

        /**
         * The threshold is checked before adding, so the sample that finds elapsed at or over the
         * threshold is dropped along with the totals. For example, with a threshold of 15000 and
         * elapsed at 15200, the next call zeroes bytes and elapsed and ignores count. lastTime
         * advances on every call.
         */
        public synchronized void update(long count)
        {
            long time = new Date().getTime();
            long current = elapsed;
            if (current >= resetThreshold)
            {
                bytes = 0.0;
                elapsed = 0L;
            }
            else
            {
                elapsed = current + (time - lastTime);
                bytes += (double) count;
            }
            lastTime = time;
        }

        /**
         * Sets the baseline time. Without it lastTime stays 0, and the first update() adds the
         * full epoch milliseconds to elapsed.
         */
        public void start()
        {
            lastTime = new Date().getTime();
        }
    }

    /**
	 * Counts the bytes downloaded.
	 */
    public static class ProgressCounter
	{
		public int count = 0;
		public long bytes = 0;
		public boolean completed = false;
				
		/**
		 * Synchronized so that concurrent adds do not lose increments. The count and completed
		 * fields get no such guard here.
		 */
		public synchronized void addBytes(long add)
		{
			bytes += add;
		}
	}
	
    public static class DownloadFlags
	{
		public int count = 0;
		public int retries = 0;
		/**
		 * Volatile, so a write from one thread is visible to readers on other threads. The
		 * accessors below also take the object's monitor.
		 */
		public volatile boolean active = false;
		
		/**
		 * Clears all three fields under one monitor, so a synchronized reader never sees a partial
		 * reset.
		 */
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
	    
	    public synchronized void setActive(boolean value)
	    {
	    	active = value;
	    }

	}

    /**
     * Only pairs an engine with one of its download threads; it has no behavior of its own.
     */
    public static class WorkerSlot
    {
    	public DownloadEngine engine;
    	public DownloadThread thread;
    }

	/**
	 * A thread subclass whose fields hold one download's asset, progress counter, flags, listener,
	 * SSL factory and event sink.
	 */
	public static  class DownloadThread extends Thread
	{
		public final DownloadListener downloadStore;
		public boolean aborted = false;
		public IEngVAsset asset;

		public final ProgressCounter stats;
		/**
		 * Atomic, so a request to abort can be set or tested safely from a thread other than this
		 * one.
		 */
		public AtomicBoolean abortRequested = new AtomicBoolean(false);

		public final DownloadFlags control;
		public boolean completing = false;
		public final EngineStateListener context;
		public String assetPath;
		public AtomicInteger retryCount = new AtomicInteger();
		public String contentType;
		public Bundle extras;
		public SSLSocketFactory sslSocketFactory = null;
		/**
		 * Volatile, so a stop request written by another thread is seen by this thread without
		 * locking.
		 */
		public volatile boolean stopRequested = false;
        /**
         * Threads that await this latch block until it has been counted down to zero.
         */
        public CountDownLatch doneLatch;
        public SslFactories assetStore;
        public VirtuosoEventQueue eventSink;

    }
}
