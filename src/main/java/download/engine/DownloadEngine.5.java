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

public final class DownloadEngine implements EngineController, EngineStateListener, RejectedExecutionHandler
{
    /***************************************** Members **********************************************/

	/** The engine status. */
	
	public VirtuosoEngineStatus engineStatus = null;

	/**
	 * Static, so a change applies to every engine in the process.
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
	


    /*************************************** Helper ********************************************/
	
	/**
	 * Names of download block reasons.
	 */
	public static final class BlockReason {
		
		/**
		 * Returns string form of blockReason.
		 * 
		 * @param reason
		 *            the reason
		 * @return the string
		 */
		public static String blockReasonName(int reason) {
			// Codes 0 to 9 have names. Any other value maps to "INVALID_BLOCK" rather than
			// throwing.
			String name;
			switch (reason) {
			case 0: {
				name = "DOWNLOAD_ALLOWED";
				break;
			}
			case 1: {
				name = "DOWNLOAD_BLOCKED_CELL";
				break;
			}
			case 2: {
				name = "DOWNLOAD_BLOCKED_BATTERY";
				break;
			}
			case 3: {
				name = "DOWNLOAD_BLOCKED_HEADROOM";
				break;
			}
			case 4: {
				name = "DOWNLOAD_BLOCKED_STORAGE";
				break;
			}
			case 5: {
				name = "DOWNLOAD_BLOCKED_PAUSED";
				break;
			}
			case 6: {
				name = "DOWNLOAD_BLOCKED_AUTHENTICATION";
				break;
			}
			case 7: {
				name = "DOWNLOAD_BLOCKED_WIFI";
				break;
			}
			case 8: {
				name = "DOWNLOAD_BLOCKED_MAX_ASSETS_REACHED";
				break;
			}
			case 9: {
				name = "DOWNLOAD_BLOCKED_ASSET_EXPIRED";
				break;
			}
			default: {
				name = "INVALID_BLOCK";
				break;
			}
		}
		return name;
		}
	}
	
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

			public AtomicBoolean cancelled = new AtomicBoolean(false);

			public final ReentrantLock stateLock = new ReentrantLock();
			public final Condition stateChanged = stateLock.newCondition();

			public ThroughputMeter downloadMeter = new ThroughputMeter();
			public ThroughputMeter uploadMeter = new ThroughputMeter();
			/**
			 * Restarts its measuring window once 15,000 ms have accumulated.
			 */
			public ThroughputMeter stallTimer = new ThroughputMeter( 15000 );

			
		}
	
	public static class ThroughputMeter implements Metric
		{
			public double bytes = 0;
			public long elapsedMs = 0;
			public long lastTime = 0;
			/**
			 * With this default the window never fills in practice, so totals keep growing until
			 * reset() is called.
			 */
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
				// Integer division drops the partial second, so 1,999 ms counts as 1 s and
				// anything under 1,000 ms returns 0 instead of dividing by zero.
				long secs = elapsed / 1000; // always is MS

				if ( secs > 0L ) {

					// Converts bytes to megabits (2^20 bits each), since bytes / 1024 / 128 equals
					// bytes * 8 / 1,048,576. For example, 2,621,440 bytes over 4 s gives 20 / 4 =
					// 5.
					double rate = bytes / 1024 / 128;
					rate /= secs;

					return rate;
				}

				return 0;
			}
		
		public void reset() {
			elapsedMs = 0;
			bytes = 0;
		}

		public synchronized void addBytes(long amount) {
			long now = new Date().getTime();
			// Once the window reaches the limit, this call clears the totals and drops its own
			// amount. lastTime still moves forward, so the next call starts a fresh interval.
			if ( elapsedMs >= limit)
			{
				// Start a new measuring window once the limit is reached.
				elapsedMs = 0;
				bytes = 0;
			}
			else
			{
				// markStart must run before the first addBytes. Otherwise lastTime is 0 and the
				// first interval spans the whole epoch time.
				elapsedMs += ( now - lastTime );
				bytes += amount; 
			}
			
			lastTime = now;
		}
		
		public void markStart() {
			lastTime = new Date().getTime();
		}
	}
	
	
	/*************************************** Message ******************************************/
	
	/** The Constant RefreshConfigMessage. */
	private static final int RefreshConfigMessage = 3;
	
	/**
	 * Schedule retry.
	 *
	 * @param engine the engine
	 * @param thread the thread
	 */
	public void scheduleRetry( DownloadEngine engine, DownloadThread thread )
	{
		Message msg = new Message();
	    msg.what = RefreshConfigMessage;

	    WorkerSlot pair = new WorkerSlot();
	    
	    pair.engine = engine;
	    pair.thread = thread;
	    
	    msg.obj = pair;
	    
	    // Delivered after 10,000 ms on the engine's handler, which must already exist. The message
	    // carries a WorkerSlot because Message.obj holds a single object.
	    handler.sendMessageDelayed( msg, 10000L );

	}
	
	/*************************************** Allowance ******************************************/
    public static class CryptoHelper {
    	
    	public static class KeyMaterial {
    			
			public String seed;
			public byte[] salt;

			public KeyMaterial() {
			}
    	}
    	
        static {
            "0123456789ABCDEF".toCharArray();
        }

        /**
         * Returns the first supported PBE key factory.
         *
         * @return SecretKeyFactory
         * @throws Exception the exception
         */
        public static SecretKeyFactory getKeyFactory () throws Exception {

            SecretKeyFactory skf ;

            try {

                // Factories are tried in order, most specific first. If none is available, the
                // last NoSuchAlgorithmException is rethrown.
                skf = SecretKeyFactory.getInstance ("PBKDF2WithHmacSHA1");
                if (CnCLogger.Log.shouldLog (CommonUtil.CnCLogLevel.VERBOSE))
                    CnCLogger.Log.verbose ("PBKDF2WithHmacSHA1");
            } catch (NoSuchAlgorithmException nsae) {
                try {
                    skf = SecretKeyFactory.getInstance ("PBEWITHHMACSHA1");
                    if (CnCLogger.Log.shouldLog (CommonUtil.CnCLogLevel.VERBOSE))
                        CnCLogger.Log.verbose ("PBEWITHHMACSHA1");
                } catch (NoSuchAlgorithmException nsae2) {

                    try {

                        skf = SecretKeyFactory.getInstance ("PBEWITHHMACSHA");
                        if (CnCLogger.Log.shouldLog (CommonUtil.CnCLogLevel.VERBOSE))
                            CnCLogger.Log.verbose ("PBEWITHHMACSHA");
                    } catch (NoSuchAlgorithmException nsae3) {
                        CnCLogger.Log.error ("Exhausted algorithm attempts");

                        throw nsae3;
                    }
                }
            }

            return skf;
        }

        // derives a key from password and salt
        public static byte[] deriveKey (char[] password, byte[] salt) throws Exception {

            // Key length in bits is the salt length in bytes times 8: a 16-byte salt yields a
            // 128-bit key and a 32-byte salt a 256-bit key. AES accepts only 16, 24 or 32-byte
            // keys, so other salt lengths fail when the cipher is initialised.
            int keyLenth = salt.length * Byte.SIZE;
            int iterationCount = 1000;

            PBEKeySpec spec = new PBEKeySpec (password, salt, iterationCount, keyLenth);
            SecretKeyFactory keyFactory = getKeyFactory ();

            try {
                return keyFactory.generateSecret (spec).getEncoded ();
            } catch (InvalidKeySpecException verbose) {
                CnCLogger.Log.error ("InvalidKeySpecException: " + verbose.getMessage ());
                throw verbose;
            }
        }

        // encrypts the passed in data with the derived key
        public static byte[] aesEncrypt (byte[] derivedKey, byte[] data) throws Exception {
            SecretKeySpec key = new SecretKeySpec (derivedKey, "AES");
            // No mode or padding is named, so the provider's default transformation for "AES"
            // applies.
            Cipher cipher = Cipher.getInstance ("AES");
            cipher.init (Cipher.ENCRYPT_MODE, key);

            return cipher.doFinal (data);
        }
        
		public static byte[] encryptWithSeed ( KeyMaterial km, byte[] data ) throws Exception
        {
            // The seed and salt must come from loadKeyMaterial or be set by hand. A null seed
            // throws here.
            byte[] derivedKey = deriveKey (km.seed.toCharArray (), km.salt);
            return aesEncrypt (derivedKey, data);
        }
 
        public static KeyMaterial loadKeyMaterial ( ConfigRegistry config )
        {
        	KeyMaterial km = new KeyMaterial();
        	km.seed = readSeed ( config ) ;
        	km.salt = readSalt ( config );
        	
        	return km;
        }
        public static byte[] readSalt ( ConfigRegistry config )
        {
        	String s = config.getSetting ( "simpleWidgetTextLength" );
        	
        	// A null or empty setting throws rather than yielding an empty salt.
        	if ( TextUtils.isEmpty ( s ) )
        		throw new RuntimeException ("Invalid Salt");
         	
        	// Decoded with NO_PADDING, so stored values are expected without trailing '='
        	// characters.
        	return Base64.decode( s, Base64.NO_PADDING );
        }
        public static String readSeed ( ConfigRegistry config )
        {
        	String s = config.getSetting ( "simpleWidgetLineLength" );
        	
        	// A null or empty seed throws instead of deriving from an empty password.
        	if ( TextUtils.isEmpty ( s ) )
        		throw new RuntimeException ("Invalid Seed");
        	return s;
        }

    }
	
	/************************************** Custom ***************************************/
	/********************************************************************************************/
	
	/**
	 * Queues a download task for the asset.
	 *
	 * @param dt
	 *            the asset to download
	 */

	public final void enqueueAsset(final IEngVAsset dt, int code, DownloadThread thread) {
		
		// Wraps the asset as a DOWNLOAD_ASSET (20) task tied to this engine and the given thread.
		this.dispatch( new DownloadTask( VirtuosoDownloadMsg.DOWNLOAD_ASSET, dt, code, thread, this) );
	}

	private final class VirtuosoDownloadMsg {
		private static final int DOWNLOAD_ASSET = 20;
		private static final int DOWNLOAD_PREPARE = 30;

	}
	
	/**
	 * Reserve budget.
	 *
	 * @param n the n
	 * @return true, if successful
	 */
	public final synchronized boolean reserveBudget( int n )
	{
		
		// Succeeds only if the new total still fits: allowedCell >= maxRate + allowanceUsed + n.
		// With allowedCell 100, maxRate 20, used 50 and n 30, 100 >= 100 holds and used becomes
		// 80. With n 31 it fails and nothing is added. The method is synchronized on the engine,
		// so the check and the add cannot interleave with another reserveBudget call.
		long old = ( config2.allowedCell >= config2.maxRate + config2.allowanceUsed + n) ? 0 : 1;
		if ( old == 0)
			config2.allowanceUsed += n;
		return old == 0;
	}

	/**
	 * Checks whether another download may start within the configured limit.
	 *
	 * @return true, if successful
	 */
	public  boolean canStartDownload() 
	{
		// A limit of zero or less means unlimited, and the asset query is skipped.
		long allowed = fileStore.getMaxConcurrent();
		boolean flag = true;

		if (allowed > 0)
		{
			Cursor c = null;
			long count = 0;

			// The cursor is closed in finally even when getCount throws. If execute itself throws,
			// c stays null and the exception propagates.
			try {
				c =config2.asset.openQuery().execute();
				count = c.getCount();
			} finally {

				if (c != null) {
					c.close();
				}
			}

			// Reaching the limit blocks a new start: allowed 3 with 3 current downloads gives
			// false.
			flag = count < allowed;
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				CnCLogger.Log.debug ("c[ " + config2.assetId + " ] Current Downloads[" + Long.toString(count) + "] Allowed Downloads["
					+ Long.toString(allowed) + "]");
		}
		else
		{
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				CnCLogger.Log.debug ("c[ " + config2.assetId + " ] Current Downloads[" + Long.toString(0) + "] Allowed Downloads[unlimited]");
			
		}
		return flag;
	}
	
	public final void purgeDependencies( final boolean has_valid_asset )
	{
    	 try
		 {
				
			stateLock.lock();
				
			int size = messageQueue.size();
			
			ArrayList<PrioritizedTask> killed = new ArrayList<PrioritizedTask>( size );
			
			// The transformer returns true only for queued tasks that are neither prepare nor
			// asset messages and whose asset count is nonzero. Prepare and asset tasks are kept
			// (false), and their progress is set to a block status instead.
			messageQueue.removeMatching ( killed, new Transformer<Boolean, PrioritizedTask>()
			{
	
				@Override
				public Boolean apply ( PrioritizedTask from )
				{
						
					// Get wrapped download message for this task.
							
						QueuedMessage qm = null;

						// Tasks can arrive either as a QueuedMessage or wrapped in a TaskWrapper.
						// Anything else is left in place.
						if ( from instanceof QueuedMessage )
						{
							qm = (QueuedMessage)from;
						}
						else if ( from instanceof TaskWrapper )
						{
							Runnable task = ((TaskWrapper)from).unwrap();
							
							if ( task instanceof QueuedMessage )
								qm = (QueuedMessage)task;
						}
							
						if ( qm == null )
							return false;
					
						// Get the download message for the asset.
						
						DownloadTask task = qm.payload;
						
						// A result of 0 leaves the task untouched, whatever its type.
						int purge = getDownloadContext( DownloadEngine.this ).asset.getQueue2().countByType( task.asset.g() );
						
						if ( purge != 0 )
						{
							int type = task.type;
							
							// Covers every type except prepare (30) and asset (20). Only these
							// tasks have their segment removed and are returned as true.
							if ( (type != VirtuosoDownloadMsg.DOWNLOAD_PREPARE) && (type != VirtuosoDownloadMsg.DOWNLOAD_ASSET) )
							{
								Iterator<ActiveSegment> it = listeners.iterator();
								
								while ( it.hasNext() )
								{
									// Only the first equal segment is removed, so any duplicates
									// remain in listeners.
									if ( it.next().equals(qm.getSegment()))
									{
										it.remove();
										break;
									}
								}
								
								return true;
							}
							
							// Code 3 maps to 17 and the other accepted codes to 16.
							// has_valid_asset overrides both with 515.
							int blockStatus = purge == 3 ? 17 : 16;
							
							if ( has_valid_asset )
								blockStatus = 515;
							
							// Only -1, 1, 2 and 3 are accepted. Any other nonzero value is logged,
							// and the task's progress keeps its old value.
							if ( purge != -1 && purge != 1 && purge != 2 && purge != 3 )
								CnCLogger.Log.error ( "invalid purge" );
							else
								task.progress = blockStatus;
						}
						
						return false;
					}
				}
			);
			
			}
			finally
			{
				
				// Runs even if the transformer threw, so the count may reflect a partly finished
				// pass.
				CnCLogger.Log.info("remaining dependency identifiers before signalling: " + listeners.size() );
				
				// lockToken.signalAll() is called while stateLock is still held, before the unlock.
				lockToken.signalAll();
				stateLock.unlock();
			}
	}
	
	/**
	 * A basic counter wrapper.
	 */
	public static class ProgressCounter {
		/**
		 * Instantiates a new counter.
		 */
		public ProgressCounter ()
		{
			completed = false;
			bytes = 0;
			count = 0;
		}
		
		/** The done. */
		public boolean completed = false;
		
		/** The bytes read so far. */
		public long bytes = 0;
		
		/** The count. */
		public int count = 0;
		
		/**
		 * Adds the read total.
		 *
		 * @param n
		 *            the increment
		 */
		public synchronized void addBytes (long n)
		{
			bytes += n;
		}
	}
	
	/** Trigger object */
	public static class DownloadFlags {
		
		/** The active. */
		public volatile boolean active = false;
		
		/** The retry count. */
		public int retries = 0;
		
		/** The count. */
		public int count = 0;
		
		
		/**
		 * Reset data.
		 */
		public synchronized void reset() {
			// Synchronized like the accessors, so a concurrent isActive never sees a half-cleared
			// reset.
			active = false;
			retries = 0;
			count = 0;
		}
		
		/**
		 * Gets the active.
		 *
		 * @return the active
		 */
		public synchronized boolean isActive() {
			return active;
		}
		
		/**
		 * Sets the active.
		 *
		 * @param active
		 *            the n
		 */
		public synchronized void setActive ( final boolean active )
		{
			this.active = active;
		}
	}
	
	/******************** Thread Management **********************************/
	
	/**
	 * The Class DownloadThread.
	 */
	public static class DownloadThread extends Thread {
		
		/** The engine state listener. */
		public final EngineStateListener context;
		
		/** The engine. */
		public DownloadEngine engine;
		
		/** The download state. */
		public final DownloadState state;
		
		/** The download store. */
		public final DownloadListener downloadStore;
		
		/** The stats. */
		public final ProgressCounter stats;
		
		/** The object that provides access to runtime flags. */
		public final DownloadFlags control;
		
		/** The download request. */
		public final BackplaneSettingsBuilder downloadRequest;
		
		/** The client settings. */
		public ClientSettings downloadHeaders;
		
		/** The config registry. */
		public ConfigRegistry connectionInfo;
		
		/** The asset. */
		public IEngVAsset asset;
		
		/** The context at the time the thread was created. */
		public final Bundle requestBundle;
		
		/** The event sink. */
		public VirtuosoEventQueue eventSink;
		
		/** The aborted flag. */
		public AtomicBoolean aborted = new AtomicBoolean(false);
		
		/** attempts. */
		public AtomicInteger attemptCount = new AtomicInteger();
		
		/** The retrying. */
		public boolean retrying;
		
		/** The stop requested. */
		public volatile boolean stopRequested = false;
		
		/** The cancelling flag. */
		public boolean cancelling = false;
		
		/** The halted flag. */
		public boolean halted = false;
		
		/** The events enabled. */
		public boolean eventsEnabled;
		
		/** The done latch. */
		public CountDownLatch doneLatch;
		
		/** The last action time. */
		public long lastActionTime = 0;
		
		/** The extras. */
		public Bundle extras;
		
		/** The content. */
		public String contentType;

		/** The retry. */
		public AtomicInteger retryCount = new AtomicInteger();
		
		/** The asset path. */
		public String assetPath;
		
		/** The asset flag. */ 
		public AtomicBoolean flagAtomic;
		
		/** The memory stats. */
		public MemoryStats connectivity;
		
		/** The kill code. */
		public Integer killCode = null;

		/** The kill codes. */
		public List<Integer> killCodes = new ArrayList<Integer>();

		/** The completing flag. */
		public boolean completing = false;
		
		/** The lock. */
		public final Object killLock = new Object();

		/** The socket factory. */
		public SSLSocketFactory sslSocketFactory = null;

		/** The secure context. */
		public SslFactories security;
		
		/**
		 * Instantiates a new download thread.
		 *
		 * @param asset the asset
		 * @param engine the engine
		 * @param state the state
		 */
		public DownloadThread( final IEngVAsset asset, final DownloadEngine engine, final DownloadState state) 
		{
			super("VirtuosoDownloadThread-" + asset.getType() );
			
			refreshState( engine );
			
			eventsEnabled = true; // we mark this as primary
			// Two countDown calls are needed before any await on this latch returns.
			doneLatch = new CountDownLatch(2);
			
			// The primary thread shares the engine's progress counter and flags. The secondary
			// constructor takes its own counters and flags from the caller.
			context = this.engine = engine;
			
			this.state = state;
			downloadStore = state.flags;
			stats = engine.progress;
			control = engine.flags;
			
			extras = getPendingBundle( engine );
			downloadRequest = getFileManager( this.engine );
			downloadHeaders = getNetworkMonitor( this.engine );
			connectionInfo = getRegistry( this.engine );
			requestBundle = getCurrentBundle( engine );
			eventSink = getDiskMonitor( engine );
			
			lastActionTime = 0;
			retryCount.set( 0 );
			this.asset = asset;
			completing = false;
			connectivity = new MemoryStats(state.context);
			flagAtomic = new AtomicBoolean(false);
			assetPath = "";
			
			// The first thread built for an engine creates the SslFactories and stores it on the
			// engine, and later threads reuse it. If loading throws KeyStoreException, security
			// stays null and nothing is stored, so the next thread tries again.
			if ( getKeyStore( this.engine ) == null ) // first run for this engine ?
			try {
				security= new SslFactories(getRegistry( this.engine ).getSetting("root_keystore_dir_path"), this.state.assetId);
				setKeyStore( this.engine, security );
			} catch (KeyStoreException verbose) {
				CnCLogger.Log.error ( "problem loading security for downloader", verbose );
			}
			else
				security= getKeyStore( engine );
		}
		
		/**
		 * Instantiates a new download thread.
		 *
		 * @param asset the asset
		 * @param engine the engine
		 */
		public DownloadThread( final IEngVAsset asset, final DownloadEngine engine, final DownloadState state, final EngineStateListener context, final DownloadListener store,
				final ProgressCounter counters, final DownloadFlags flags2 )
		{
			super("VirtuosoSecondaryDownloadThread-" + asset.getType() );
			refreshState( engine );
			// Secondary threads start with events disabled, unlike the primary thread.
			eventsEnabled = false;
			doneLatch = new CountDownLatch(2);
			
			this.engine = engine;
			this.state = state;
			this.context = context;
			downloadStore = store;
			stats = counters;
			control = flags2;
			
			extras = getPendingBundle( engine );
			downloadRequest = getFileManager( this.engine );
			downloadHeaders = getNetworkMonitor( this.engine );
			connectionInfo = getRegistry( this.engine );
			requestBundle = getCurrentBundle( engine );
			eventSink = getDiskMonitor( this.engine );
			
			lastActionTime = 0;
			retryCount.set( 0 );
			this.asset = asset;
			completing = false;
			connectivity = new MemoryStats(state.context);
			flagAtomic = new AtomicBoolean(false);
			assetPath = "";
			
			// Same first-run rule as the primary constructor: create and store the key store only
			// when the engine has none.
			if (getKeyStore( this.engine ) == null) try {
				
				security = new SslFactories (getRegistry( this.engine ).getSetting("root_keystore_dir_path"), this.state.assetId);
				setKeyStore( this.engine, security );
			} catch (KeyStoreException e) {
				CnCLogger.Log.error("problem loading security for downloader", e);
			}
			
		else
				security= getKeyStore( engine );
		}

		public static void dispatchEngineEvent( DownloadThread thread, int event, DownloadEngine engine )
		{
			thread.onEngineEvent( event, engine );
		}

		public static void dispatchAssetEvent( DownloadThread thread, int event, IEngVAsset asset )
		{
			thread.onAssetEvent( event, asset );
		}

		/**
		 * Returns the value it set, so a call can be used inside an expression.
		 */
		public static boolean setCancelling( DownloadThread thread, boolean cancelling )
		{
			thread.cancelling = cancelling;
			return cancelling;
		}

		public static boolean stopRequestedOf( DownloadThread thread )
		{
			return thread.isStopRequested();
		}

		public static void finish( DownloadThread thread )
		{
			thread.finishThread();
		}

		public static DownloadEngine engineOf( DownloadThread thread )
		{
			return thread.engine;
		}

		public static Object killLockOf( DownloadThread thread )
		{
			return thread.killLock;
		}

		public static AtomicBoolean abortedOf( DownloadThread thread )
		{
			return thread.aborted;
		}

		public static int downloadSegmentsOf( DownloadThread thread, IEngVSegmentedFile file, SegmentRequest request, int index, AtomicBoolean flag )
		{
			return thread.downloadSegments( file, request, index, flag );
		}

		public static Integer killCodeOf( DownloadThread thread )
		{
			return thread.killCode;
		}

		public static AtomicInteger attemptCountOf( DownloadThread thread )
		{
			return thread.attemptCount;
		}

		public static MemoryStats connectivityOf( DownloadThread thread )
		{
			return thread.connectivity;
		}

		/**
		 * Returns the time it stored, so a call can be used inside an expression.
		 */
		public static long setLastActionTime( DownloadThread thread, long time )
		{
			thread.lastActionTime = time;
			return time;
		}

		public static IEngVAsset assetOf( DownloadThread thread )
		{
			return thread.asset;
		}

		public static DownloadState stateOf( DownloadThread thread )
		{
			return thread.state;
		}

		public static AtomicInteger retryCountOf( DownloadThread thread )
		{
			return thread.retryCount;
		}
	}

	/**
	 * Pairs an engine with a thread so both can travel in one Message.obj.
	 */
	public static class WorkerSlot {
		
		public DownloadEngine engine;
		public DownloadThread thread;
		
		public WorkerSlot() {
			
		}
	}

}
