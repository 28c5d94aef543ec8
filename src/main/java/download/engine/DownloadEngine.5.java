/*
 * Holds a download engine's state: public fields for status, configuration, queues, locks,
 * monitors and the executor, plus nested types for per-download state, rate measurement and thread
 * event dispatch. DownloadState groups one download's context, counters and three
 * ThroughputMeters, along with a lock and its condition for waiting on state changes.
 * ThroughputMeter adds up bytes and elapsed milliseconds through addBytes and starts a fresh
 * window once the elapsed total reaches its limit. resetDefaults turns those totals into a
 * per-second rate. DownloadThread's static helpers forward engine and asset events to a given
 * thread's handlers.
 */
package download.engine;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import app.download.api.BackplaneSettingsBuilder;
import app.download.api.ClientSettings;
import app.download.api.ConfigRegistry;
import app.media.download.core.api.SegmentRequest;
import app.download.api.SegmentedAssetManager;
import app.download.api.VirtuosoEventQueue;
import app.download.api.concurrent.PrioritizedTask;
import app.download.api.concurrent.Transformer;
import app.media.download.core.api.concurrent.task.TaskWrapper;
import app.filewatch.MemoryStats;
import app.filewatch.NetworkMonitor;
import app.filewatch.StateSource;
import net.ralmero.keystore.SslFactories;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLSocketFactory;

/**
 * As a RejectedExecutionHandler, the engine can be handed to a ThreadPoolExecutor to receive the
 * tasks that pool refuses.
 */
public final class DownloadEngine implements EngineController, EngineStateListener, RejectedExecutionHandler
{
    /***************************************** Members **********************************************/

	/** The engine status. */
	
	public VirtuosoEngineStatus engineStatus = null;

	/**
	 * Static, so every engine instance shares one value, and it starts at 3.
	 */
	public static Integer maxRetries = 3;
			
	/** The extras. */
	public Bundle extras = new Bundle();
	
	/** The thread. */
	public final AtomicReference<DownloadThread> pendingThread = new AtomicReference<DownloadThread>(null);
	
	/** The timestamp. */
	public long timestamp = 0;
	
	/** The key store. */
	public SslFactories keyStore = null;
	
	/** The pending messages. */
	public final List<Message> pendingMessages = new ArrayList<Message>();

	/** The lock. */
	public final Object lock = new Object();
	
	/** The segment list. */
	public List<ActiveSegment> listeners = new ArrayList<ActiveSegment>();
	
	/** The active list. */
	public List<ActiveSegment> listeners2 = new ArrayList<ActiveSegment>();	
	
	/** The config bundle. */
	public Bundle config = null;
	
	/** The request flags. */
	public DownloadFlags flags = new DownloadFlags();
	
	/** The counters. */
	public ProgressCounter progress = new ProgressCounter();
	
	/** The start time. */
	public long startTime = 0;
	
    /** The download state. */
    public DownloadState config2;
	
	/** The file store. */
	public BackplaneSettingsBuilder fileStore;
	
	/** The event queue. */
	public VirtuosoEventQueue dataStore;
	
	/** The handler thread. */
	public HandlerThread handlerThread;
	
	/** The handler. */
	public Handler handler;
	
	/** The network monitor. */
	public NetworkMonitor.NetworkStatus networkMonitor;
	
	/** The config settings. */
	public ConfigRegistry settings;
	
	/** The storage monitor. */
	public EngineMonitor storageMonitor;
	
	/** The state source. */
	public StateSource batteryDefaults;

	/** The pool. */
	public ExecutorService executor;
	
	public OrderedBlockingDeque<PrioritizedTask> messageQueue;
    public CnCReentrantLock stateLock;
    public CnCReentrantLock.CnCCondition lockToken;
    public CnCReentrantLock generalLock;
	
/* ======================= */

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
			public double peakSpeed = 0;
			public double allowedCell = 0;
			public double lastRate = 0;
			public double speedEstimate = 0;
			public double maxRate = 0;
			public double allowanceUsed = 0;
			public int errorCount = 0;
			public long lastUpdate = 0;

			/**
			 * Atomic, so a cancel set on one thread is seen by others without taking stateLock.
			 */
			public AtomicBoolean cancelled = new AtomicBoolean(false);

			public final ReentrantLock stateLock = new ReentrantLock();
			/**
			 * The condition belongs to stateLock, so a thread must hold stateLock to await or
			 * signal it, or Java throws IllegalMonitorStateException.
			 */
			public final Condition stateChanged = stateLock.newCondition();

			public ThroughputMeter downloadMeter = new ThroughputMeter();
			public ThroughputMeter uploadMeter = new ThroughputMeter();
			/**
			 * With a 15000 ms limit, this meter starts a new window once about 15 seconds have
			 * accumulated, while the two meters above use the default limit and keep growing.
			 */
			public ThroughputMeter stallTimer = new ThroughputMeter( 15000 );

		}
	
	public static class ThroughputMeter implements Metric
		{
			public double bytes = 0;
			public long elapsedMs = 0;
			public long lastTime = 0;
			public long limit = 0x7FFFFFFFFFFFFFFFL; // Long.MAX_VALUE
			
			public ThroughputMeter()
			{
				
			}
			
			public ThroughputMeter( long limit )
			{
				this.limit = limit;
			}
		
			// Returns the average rate over the elapsed whole seconds, or zero when no whole second has elapsed.
			@Override
			public double resetDefaults() {
				
				long elapsed = elapsedMs;
				long secs = elapsed / 1000; // always is MS

				// Dividing by 1024 and then 128 divides by 131072, which is bytes times 8 over
				// 1024 squared, so the rate is in mebibits. For example, 262144 bytes over 2500 ms
				// gives secs 2 and a rate of 2 / 2 = 1.0, while 999 ms gives secs 0 and a return
				// of 0.
				if ( secs > 0L ) {

					double rate = bytes / 1024 / 128;
					rate /= secs;

					return rate;
				}

				return 0;
			}
		
		/**
		 * Clears the totals but keeps lastTime and limit, so the next addBytes still measures from
		 * the previous timestamp.
		 */
		public void reset() {
			elapsedMs = 0;
			bytes = 0;
		}

		/**
		 * Synchronized so concurrent callers don't interleave updates to elapsedMs, bytes and
		 * lastTime. Each call adds the time since the previous call or markStart. lastTime starts
		 * at 0, so markStart must run first, or the first interval spans the whole clock value.
		 */
		public synchronized void addBytes(long amount) {
			long now = new Date().getTime();
			// When the window is full, both totals are cleared and the amount from this call is
			// not counted, so the next call begins the new window.
			if ( elapsedMs >= limit)
			{
				// Start a new measuring window once the limit is reached.
				elapsedMs = 0;
				bytes = 0;
			}
			else
			{
				elapsedMs += ( now - lastTime );
				bytes += amount; 
			}
			
			// Updated on both branches so the next interval is measured from this call.
			lastTime = now;
		}
		
		public void markStart() {
			lastTime = new Date().getTime();
		}
	}
	
	/******************** Thread Management **********************************/
	
	/**
	 * The Class DownloadThread.
	 */
	public static class DownloadThread extends Thread {
		/**
		 * Runs onEngineEvent on the calling thread, not on the DownloadThread itself, and a null
		 * thread raises NullPointerException.
		 */
		public static void dispatchEngineEvent( DownloadThread thread, int event, DownloadEngine engine )
		{
			thread.onEngineEvent( event, engine );
		}

		/**
		 * Forwards asset events in the same way, on the caller's thread.
		 */
		public static void dispatchAssetEvent( DownloadThread thread, int event, IEngVAsset asset )
		{
			thread.onAssetEvent( event, asset );
		}

	}

}
