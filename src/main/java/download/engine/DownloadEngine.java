package download.engine;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcelable;
import app.download.api.BackplaneSettingsBuilder;
import app.download.api.ClientSettings;
import app.download.api.ConfigRegistry;
import app.download.api.SegmentRecord;
import app.download.api.SegmentedAssetManager;
import app.download.api.VirtuosoEventQueue;
import app.download.api.concurrent.CnCThreadPoolExecutor;
import app.download.api.concurrent.PrioritizedTask;
import app.filewatch.StateSource;
import net.ralmero.keystore.SslFactories;
import com.briridor.virtuososdk.client.IBackgroundProcessingManager;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoDownloadEngineStatus;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import static com.briridor.virtuososdk.utility.CommonUtil.CnCLogLevel.DEBUG;
import static com.briridor.virtuososdk.utility.CommonUtil.CnCLogLevel.INFO;
import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import app.filewatch.NetworkMonitor;
import app.download.api.concurrent.NamedThreadFactory;
import sdk.core.download.manager.base.concurrent.UpdateThreadPool;
import app.download.cleanup.PermissionChecker;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.exceptions.UnhandledDownloadException;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import com.briridor.virtuososdk.client.ISegment;
import java.util.concurrent.ThreadPoolExecutor;
import app.download.api.concurrent.Named;
import android.database.Cursor;
import android.util.Base64;
import app.download.api.concurrent.Transformer;
import app.filewatch.MemoryStats;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLSocketFactory;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoEvent;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import lib.sdk.common.media.format.mime.text.util.MimeTypeUtil;
import app.backplane.store.FileSegmentTypes;
import app.proxy.backplane.EventFactory;
import app.download.api.SegmentIterator;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import static com.briridor.virtuososdk.utility.logger.CnCLogger.Log;
import app.filewatch.BandwidthMonitor;
import com.briridor.virtuososdk.utility.CommonUtil.CnCLogLevel;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.io.InputStream;
import javax.net.ssl.SSLProtocolException;
import java.io.FileOutputStream;
import javax.net.SocketFactory;
import android.annotation.SuppressLint;
import java.io.BufferedInputStream;
import java.net.SocketException;
import android.content.ContentValues;
import android.net.Uri;
import app.backplane.PermissionStartRequest;
import app.backplane.store.DendColumns;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.briridor.virtuososdk.client.IAssetPermission;
import java.net.URLConnection;
import java.util.HashSet;
import javax.net.ssl.HttpsURLConnection;
import app.filewatch.WifiResetter;
import android.net.TrafficStats;
import app.download.api.concurrent.NamedTask;
import java.util.Collections;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import app.download.api.concurrent.TaskHook;
import app.download.sdk.core.api.concurrent.base.AbstractMessage;
import android.os.Looper;

public final class DownloadEngine implements DownloadEngine2, EngineStateListener, RejectedExecutionHandler
{

    public static Integer maxRetries = 3;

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

        public DownloadConfig observerHolder;

        public long startTime;

        public IPrepareURLObserver prepareObserver;

        public ThroughputMeter downloadMeter = new ThroughputMeter();

        public ThroughputMeter uploadMeter = new ThroughputMeter();

        public ThroughputMeter stallTimer = new ThroughputMeter(15000L);
    }

    /**
     * Predicate behind the stateLock condition. An inactive segment always passes. An active one
     * passes only when it conflicts with none of the listed segments.
     */
    public static class DependencyCheck implements CnCReentrantLock.Predicate<ActiveSegment>
    {
        public DependencyCheck(List<ActiveSegment> dependencies)
        {
            // The list is kept by reference, so segments added to or removed from it later change
            // what test() sees.
            this.dependencies = dependencies;
        }

        public List<ActiveSegment> dependencies;

        @Override
        public boolean test(ActiveSegment as)
        {
            if(as.isActive())
            {
                //we are still active, but check for any incomplete dependencies
                for(ActiveSegment s: dependencies)
                {
                    if(as.conflictsWith(s))
                    {
                        CnCLogger.Log.info("Dependancy : " + s + " not yet complete for " + as);
                        return false;
                    }
                }
                CnCLogger.Log.info("Dependancies for " + as + "completed ");
            }
            return true;
        }
    }

    public VirtuosoEngineStatus engineStatus = null;

    public Bundle pendingExtras = new Bundle();

    public Bundle extras = new Bundle();

    public final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);

    public final AtomicReference<DownloadThread> pendingThread = new AtomicReference<>(null);

    public boolean paused = false;

    public long timestamp = 0;

    public SslFactories keyStore = null;

    public final List<Message> pendingMessages = new ArrayList<>();

    public final Object lock = new Object();

	/**
	 * Pairs an engine with a thread so both can travel in one Message.obj.
	 */
	public static class WorkerSlot {
		
		public DownloadEngine engine;
		public DownloadThread thread;
		
		public WorkerSlot() {
			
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
            // Elapsed time is cut to whole seconds before dividing, so under 1000 ms the rate is
            // 0. For example, 262144 bytes over 2000 ms gives 262144 / 131072 / 2 =
            // 1.0.
            if (elapsed > 0)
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

    public List<ActiveSegment> listeners = new ArrayList<>();

    public List<ActiveSegment> listeners2 = new ArrayList<>();

    public Bundle config = null;

    public DownloadFlags flags = new DownloadFlags();

    public ProgressCounter progress = new ProgressCounter();

    public long startTime = 0;

    public HandlerThread handlerThread;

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

    public Handler handler;

    public CnCThreadPoolExecutor downloader;

    public ExecutorService downloadExecutor;

    public ExecutorService executor;

    public SchedulerHandler callback;

    public DownloadState config2;

    public EngineMonitor storageMonitor;

    public ConfigRegistry settings;

    public ClientSettings networkMonitor2;

    public BackplaneSettingsBuilder fileStore;

    public VirtuosoEventQueue dataStore;

    public NetworkMonitor.NetworkStatus networkMonitor;

    public StateSource batteryDefaults;

    public OrderedBlockingDeque<PrioritizedTask> messageQueue;

    public CnCReentrantLock stateLock;

    public CnCReentrantLock.CnCCondition lockToken;

    public CnCReentrantLock generalLock;

    public Condition condition;

    public DownloadEngine(Context context,
                          String assetId,
                          DownloadListener flags,
                          EngineMonitor callback,
                          StateSource defaults,
                          ClientSettings netMonitor,
                          BackplaneSettingsBuilder fileManager,
                          ConfigRegistry settings,
                          VirtuosoEventQueue diskMonitor,
                          SegmentedAssetManager manager)
    {
        handlerThread = new HandlerThread("DownloaderMessages");
        // If the handler thread cannot start, the failure is only logged and construction
        // continues.
        try
        {
            handlerThread.start();
        }
        catch(IllegalStateException ex)
        {
            CnCLogger.Log.error("Failed to start message handler thread on downloader. Nothing will download");
        }
        handler = new DownloadHandler(handlerThread.getLooper());
        config2 = new DownloadState();
        config2.asset = manager;
        config2.flags = flags;
        this.storageMonitor = callback;
        config2.assetId = assetId;
        config2.context = context;
        engineStatus = new VirtuosoEngineStatus();
        this.settings = settings;
        networkMonitor2 = netMonitor;
        fileStore = fileManager;
        dataStore = diskMonitor;
        networkMonitor = CommonUtil.getDiModule().getNetworkMonitor().currentStatus( config2.context);
        batteryDefaults = defaults;
        messageQueue = new OrderedBlockingDeque<>();
        stateLock = new CnCReentrantLock();
        // The predicate gets the listeners list itself, so the condition follows later changes to
        // that list.
        lockToken = stateLock.newPredicateCondition(new DependencyCheck(listeners));
        generalLock = new CnCReentrantLock();
        condition = generalLock.newCondition();
        // The prepare observer stays null unless a background processing manager is available.
        config2.prepareObserver = null;
        IBackgroundProcessingManager mgr = CommonUtil.createBackgroundManager(context);
        if(mgr != null)
        {
            config2.prepareObserver = mgr.getPrepareUrlObserver();
        }
        // The keystore is built only after the registry has loaded. If loading fails, this is
        // logged and keyStore keeps its previous value, which is null unless set elsewhere.
        settings.addListener(new ConfigRegistry.RegistryListener() {
            @Override
            public void registryLoaded() {
                try
                {
                    keyStore = new SslFactories(getRegistry(DownloadEngine.this).getSetting("root_keystore_dir_path"), getDownloadContext(DownloadEngine.this).assetId);
                }
                catch (KeyStoreException ex )
                {
                    CnCLogger.Log.error("problem loading security", ex);
                }
            }
        });
    }

    public static HandlerThread getHandlerThread(DownloadEngine engine)
    {
        return engine.handlerThread;
    }

    public static boolean checkState(DownloadEngine engine, int state)
    {
        return engine.reserveBudget(state);
    }

    public static boolean checkContentSize(DownloadEngine engine, SegmentRecord segment)
    {
        return engine.verifyContentSize(segment);
    }

    public static void applyRemoteState(DownloadEngine engine, int newState)
    {
        engine.reduceCellBudget(newState);
    }

    public static Bundle getConfig(DownloadEngine engine)
    {
        return engine.config;
    }

    public static BackplaneSettingsBuilder getFileStore(DownloadEngine engine)
    {
        return engine.fileStore;
    }

    public static ClientSettings getClientSettings(DownloadEngine engine)
    {
        return engine.networkMonitor2;
    }

    public static ConfigRegistry getRegistry(DownloadEngine engine)
    {
        return engine.settings;
    }

    public static Bundle getExtras(DownloadEngine engine)
    {
        return engine.extras;
    }

    public static VirtuosoEventQueue getDataStore(DownloadEngine engine)
    {
        return engine.dataStore;
    }

    public static NetworkMonitor.NetworkStatus getNetworkMonitor(DownloadEngine engine)
    {
        return engine.networkMonitor;
    }

    public static long getStartTime(DownloadEngine engine)
    {
        return engine.startTime;
    }

    public static AtomicReference getActiveThread(DownloadEngine engine)
    {
        return engine.activeThread;
    }

    public static DownloadState getDownloadContext(DownloadEngine engine)
    {
        return engine.config2;
    }

    public static double readAvailableSpace(DownloadEngine engine)
    {
        return engine.getAvailableSpace();
    }

    public static void applyStatus(DownloadEngine engine, int newState)
    {
        engine.commitReservedStorage(newState);
    }

    public static void recoverDownloader(DownloadEngine engine, DownloadThread t)
    {
        engine.checkRecoverDownloader(t);
    }

    public static void postAddAsset(DownloadEngine engine, IEngVAsset asset, int type, DownloadThread t)
    {
        engine.submitAddAsset(asset, type, t);
    }

    public static void postAddSegmentedFile(DownloadEngine engine, IEngVSegmentedFile file, SegmentRecord record, DownloadThread t)
    {
        engine.addSegmentedFile(file, record, t);
    }

    public static SslFactories setKeyStore(DownloadEngine engine, SslFactories keyStore)
    {
        engine.keyStore = keyStore;
        // Returns its argument so the call can be used inline.
        return keyStore;
    }

    /**
     * Unknown codes throw instead of returning a fallback name, unlike blockReasonName. Codes 7, 8
     * and 9 are the task types built by queueAssetUpdate, queueSegmentUpdate and
     * queueSegmentComplete.
     */
    public static final String messageTypeName(int code)
    {
        switch (code)
        {
            case(20):
                return "ASSET_COMPLETE";
            case(9):
                return "SEGMENT_COMPLETE";
            case(8):
                return "SEGMENT_UPDATE";
            case (7):
                return "ASSET_UPDATE";
            case (10):
                return "SEGMENTED_ASSET_UPDATE";
            case(30):
                return "ASSET_SANITY_CHECK";
            case(0):
                return "NO_MESSAGE";
            case(-1):
                return "NOT_SET";
            default :
                throw new IllegalArgumentException("Not  A DownloadMessage Type");
        }

    }

    public static SslFactories getKeyStore(DownloadEngine engine)
    {
        return engine.keyStore;
    }

    public static void applyState(DownloadEngine engine, int state)
    {
        engine.addQuotaUsage(state);
    }

    public static void refreshState(DownloadEngine engine)
    {
        engine.initExecutors();
    }

    public static Handler getMessageHandler(DownloadEngine engine)
    {
        return engine.handler;
    }

    public static void enqueueAssetCommand(DownloadEngine engine, IEngVAsset asset, int cmd, DownloadThread t)
    {
        engine.enqueueAsset(asset, cmd, t);
    }

    public static void applyPausedState(DownloadEngine engine, int newState)
    {
        engine.releaseReservedStorage(newState);
    }

    public static void postAssetUpdate(DownloadEngine engine, IEngVAsset asset, DownloadThread t)
    {
        engine.queueAssetUpdate(asset, t);
    }

    public static void postSegmentComplete(DownloadEngine engine, IEngVSegmentedFile file, SegmentRecord record, DownloadThread t)
    {
        engine.queueSegmentComplete(file, record, t);
    }

    // updates from a thread that was already killed for one of these reasons are dropped
    public final void queueAssetUpdate(final IEngVAsset asset, final DownloadThread t)
    {
        // Updates from a thread killed with 16, 17 or 515 (the codes sent by removeDownload and
        // handleDeletion) are dropped. Threads killed with 517 by a flush or 519 by an item pause
        // still get their updates queued.
        if (t != null && DownloadThread.abortedOf(t).get() && (DownloadThread.killCodeOf(t).intValue() == 17 || DownloadThread.killCodeOf(t).intValue() == 16 || DownloadThread.killCodeOf(t).intValue() == 515))
        {
            CnCLogger.Log.info("Skipping message add as thread killed");
            return;
        }
        DownloadTask msg = new DownloadTask(7, asset, -1, t, this);
        dispatch(msg);
    }

    /**
     * Synchronized on the engine, so the three values are read together with other synchronized
     * engine methods.
     */
    public final synchronized double getAvailableSpace()
    {
        // allowedCell minus maxRate minus allowanceUsed, for example 100 - 20 - 30 = 50. The
        // result can be negative when usage passes the allowance.
        double avail = (config2.allowedCell - config2.maxRate);
        return avail - config2.allowanceUsed;
    }

    public final void queueSegmentComplete(IEngVSegmentedFile file, SegmentRecord record, final DownloadThread t)
    {
        if (t != null && DownloadThread.abortedOf(t).get() && (DownloadThread.killCodeOf(t).intValue() == 17 || DownloadThread.killCodeOf(t).intValue() == 16 || DownloadThread.killCodeOf(t).intValue() == 515))
        {
            CnCLogger.Log.info("Skipping message add as thread killed");
            return;
        }
        DownloadTask msg = new DownloadTask(9, file, record, t, this);
        dispatch(msg);
    }

    public final Message createMessage(int what)
    {
        // Builds a message with no payload and both int arguments set to 0.
        Message msg = buildMessage(what, null, 0, 0);
        return msg;
    }

    public final boolean verifyContentSize(SegmentRecord segment)
    {
        double contentLength = segment.getDuration();
        double size = segment.getPresentationTime();
        // Sizes are doubles, so an approximate comparison is used. A mismatch is logged and
        // reported as false.
        if(!CommonUtil.DoubleUtil.almostEqual(size, contentLength))
        {
            CnCLogger.Log.warn("Current size does not match content length: current size: " + size + ", content length: " + contentLength);
            return false;
        }
        return true;
    }

    public final boolean removeDownload(boolean asyncCancel)
    {
        boolean resumeEngine;
        boolean wakeEngine;

        CnCLogger log = CnCLogger.Log;
        if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            log.debug("com.briridor.virtuososdk.DefaultMessageHandler doRemove+ " + asyncCancel);

        // Only state 0 (downloading) checks the active thread. State 2 reports a failure, and any
        // other state just reports the removal and pauses.
        if(engineStatus.getState() == 0)
        {
            if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                log.debug("com.briridor.virtuososdk.DefaultMessageHandler c[ " + config2.assetId + "] checking current download");
            resumeEngine = true;
            try
            {
                DownloadThread dl = activeThread.get();
                int id = DownloadThread.assetOf(dl).getType();
                int state = config2.asset.getQueue2().getAssetState(id);
                if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    log.debug("com.briridor.virtuososdk.DefaultMessageHandler checking current download id: " + id + " state: " + state);
                if(state != 0)
                {
                    onError();
                    // Asset state 3 maps to kill code 17 and any other non-zero state to 16. An
                    // async cancel overrides both with 515.
                    int errorCode = state == 3 ? 17 : 16;
                    if (asyncCancel)
                    {
                        errorCode = 515;
                    }
                    if (log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        log.info("com.briridor.virtuososdk.DefaultMessageHandler sending kill: " + errorCode);
                    DownloadThread t = activeThread.get();
                    if (t != null)
                        t.kill(errorCode, this);
                    resumeEngine = false;

                    // Runs only after a kill has been sent, with the same async flag that chose
                    // the kill code.
                    purgeDependencies(asyncCancel);
                } else
                {
                    if (log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        log.info("com.briridor.virtuososdk.DefaultMessageHandler Not sending kill");
                    resumeEngine = true;
                }
                wakeEngine = resumeEngine;
            } catch (Exception e)
            {
                wakeEngine = resumeEngine;
                if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    log.debug("com.briridor.virtuososdk.DefaultMessageHandler Exception on remove download rem " + resumeEngine + " req " + wakeEngine, e);
            }
        }else if(engineStatus.getState() == 2)
        {
            // In state 2, a status change carrying failure_reason 2 is sent only when asset info
            // exists. The engine is not paused, but the removal is still reported below.
            Bundle b = storageMonitor.getAssetInfo(this);
            if(b != null)
            {
                Bundle bnew = new Bundle();
                bnew.putInt("failure_reason", 2);
                IEngVAsset asset = (IEngVAsset) b.getParcelable("download_file_data");
                if (asset != null)
                    bnew.putParcelable("virtuoso_file", (Parcelable) asset);
                changeStatus(2, bnew, true);
            }
            wakeEngine = false;
            resumeEngine = true;
        }else
        {
            if (log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                log.info("com.briridor.virtuososdk.DefaultMessageHandler c[ " + config2.assetId + "] no current download or state not downloading");
            resumeEngine = true;
            wakeEngine = resumeEngine;
        }

        if(resumeEngine)
        {
            if (log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                log.info("com.briridor.virtuososdk.DefaultMessageHandler signal removal of file no longer needed?");
            Bundle extras = new Bundle();
            if(asyncCancel)extras.putBoolean("INTERNAL_FILE_REMOVED_REMOTE", true);
            // Listeners always get update 16 here. The INTERNAL_FILE_REMOVED_REMOTE flag is set
            // only for async cancels.
            config2.flags.downloadUpdate(this, 16, extras);
        }

        if(wakeEngine) {
            onPause();
        }
        if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            log.debug("com.briridor.virtuososdk.DefaultMessageHandler doRemove-");
        // Always returns true, whatever branch was taken.
        return true;
    }

    public final boolean finishFlush()
    {
        CnCLogger log = CnCLogger.Log;
        if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            log.debug("com.briridor.virtuososdk.DefaultMessageHandler c[ " + config2.assetId + "] doFlushEnd+");
        int state = engineStatus.getState();
        // Only downloading (0) and states 4 and 5 are restarted with a start followed by a pause.
        // All other states are left as they are.
        if ((state == 0) ||
                (state == 4)  ||
                (state == 5))
        {
            onStart();
            onPause();
        }
        if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            log.debug("com.briridor.virtuososdk.DefaultMessageHandler c[ " + config2.assetId + "] doFlushEnd-");
        return true;
    }

    public void queueSegmentUpdate(IEngVSegmentedFile file, SegmentRecord record, final DownloadThread t)
    {
        if (t != null && DownloadThread.abortedOf(t).get() && (DownloadThread.killCodeOf(t).intValue() == 17 || DownloadThread.killCodeOf(t).intValue() == 16 || DownloadThread.killCodeOf(t).intValue() == 515))
        {
            CnCLogger.Log.info("Skipping message add as thread killed");
            return;
        }
        DownloadTask msg = new DownloadTask(8, file, record, t, this);
        dispatch(msg);
    }

    public final boolean handleDeletion(int deletedAssetId)
    {
        CnCLogger log = CnCLogger.Log;
        if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            log.debug("com.briridor.virtuososdk.DefaultMessageHandler doDeletionComplete+ status: " + engineStatus.getState() + " received deletion for id: " + deletedAssetId);
        switch (engineStatus.getState())
        {
            case(0):
                if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    log.debug("com.briridor.virtuososdk.DefaultMessageHandler currently downloading");

                //check the current downloading asset against this message that it was deleted
                int localID = DownloadThread.assetOf(activeThread.get()).getType();
                if (deletedAssetId == localID)
                {
                    log.warn("com.briridor.virtuososdk.DefaultMessageHandler Downloader is still downloading asset " + localID + " performing state check");
                    int state = config2.asset.getQueue2().getAssetState(localID);
                    if (log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        log.info("com.briridor.virtuososdk.DefaultMessageHandler checking current download id: " + localID + " state: " + state);
                    if(state != 0)
                    {
                        onError();
                        int errorCode = state == 3 ? 17 : 16;
                        // Unlike removeDownload, asset state 2 selects 515 here. Otherwise state 3
                        // gives 17 and any other non-zero state gives 16.
                        errorCode = state == 2 ? 515 : errorCode;
                        if (log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                            log.info("com.briridor.virtuososdk.DefaultMessageHandler sending kill: " + errorCode);
                        DownloadThread t = activeThread.get();
                        if (t != null)
                            t.kill(errorCode, this);
                    } else
                    {
                        if (log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                            log.info("com.briridor.virtuososdk.DefaultMessageHandler Not sending kill");
                    }
                } else
                {
                    if (log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        log.info("com.briridor.virtuososdk.DefaultMessageHandler Delete not for current download, not sending kill");
                }
                break;
            // These states need no asset check; the engine is only paused.
            case(1):
            case(2):
            case(3):
            case(6):
                if (log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                    log.info("com.briridor.virtuososdk.DefaultMessageHandler state does not need handling doStateVerification:" + engineStatus.getState());
                onPause();
                break;
            case(4):
                // In the blocked state, the engine is resumed and paused again only when the queue
                // info holds JUST_MAX_ERRED_ITEMS. Without that key the status goes to 1 before
                // pausing.
                Bundle b = storageMonitor.getAssetInfo(this);
                if(b != null && b.containsKey("JUST_MAX_ERRED_ITEMS"))
                {
                   onResume();
                   onPause();
                }
                else
                {
                    log.info("do deletionComplete in blocked state does not have valid items in queue.");
                    changeStatus(1, new Bundle(), true);
                    onPause();
                }
                break;

            case(5):
                b = storageMonitor.getAssetInfo(this);
                // In the error state, the start and pause sequence runs only when the key is
                // absent. When it is present, nothing is done.
                if(b == null || !b.containsKey("JUST_MAX_ERRED_ITEMS"))
                {
                    log.info("do deletionComplete in error state does not have valid items to download");
                    onStart();
                    onPause();
                }
                break;
        }
        if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            log.debug("com.briridor.virtuososdk.DefaultMessageHandler doDeletionComplete-");
        return true;
    }

    public final Message createMessageWithArg(int what, int arg)
    {
        // Same as createMessage, but the first int argument carries arg.
        Message msg = buildMessage(what, null, arg, 0);
        return msg;
    }

    @Override
    public IVirtuosoDownloadEngineStatus getEngineStatus()
    {
        return engineStatus;
    }

    public final boolean startFlush()
    {
        CnCLogger log = CnCLogger.Log;
        if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            log.debug("com.briridor.virtuososdk.DefaultMessageHandler c[ " + config2.assetId + "] doFlushStart+");
        boolean pauseNeeded;
        stateCheck:
        {
            switch (engineStatus.getState())
            {
                case(0):
                    try
                    {
                        onError();

                        DownloadThread t = activeThread.get();
                        if (t != null)
                            t.kill(517, this);
                        pauseNeeded = false;
                    } catch (Exception ex)
                    {
                        if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            log.debug("com.briridor.virtuososdk.DefaultMessageHandler Exception on sending kill", ex);
                        pauseNeeded = true;
                    }
                    break;
                case(1):
                case(2):
                case(3):
                case(4):
                case(5):
                case(6):
                    pauseNeeded = true;
                    break;
                default:
                    pauseNeeded = true;
                    // Unknown states leave the labelled block here and skip the log line below.
                    // States 0 to 6 reach it.
                    break stateCheck;
            }
            if (log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                log.info("Not a valid state for requesting sending kill:" + engineStatus.getState());
        }
        if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            log.debug("com.briridor.virtuososdk.DefaultMessageHandler c[ " + config2.assetId + "] doFlushStart-");
        if (pauseNeeded)
        {
            //no kill was sent, so there is no previous downloader to wait for
            onPause();
        }
        return true;
    }

    @Override
    public void restartDownload()
    {
        // Restarting is done by queueing message 3, not by calling into the downloader directly.
        enqueueMessage(createMessage(3));
    }

    public final boolean doItemPause(int itemId)
    {
        CnCLogger log = CnCLogger.Log;
        if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            log.debug("doItemPause on asset id " + itemId);
        boolean result = true;
        if (engineStatus.getState() == 0)
        {
            DownloadThread t = activeThread.get();
            if (t != null && DownloadThread.assetOf(t).getType() == itemId)
            {
                if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    log.debug("doItemPause: asset is currently downloading: " + itemId);
                try
                {
                    // The asset status is set to 9 before the kill, so it is recorded before the
                    // thread stops. Only the asset that is currently downloading is affected, and
                    // the method always returns true.
                    DownloadThread.assetOf(t).setStatus2(9);
                    t.kill(519, this);
                }
                catch (Exception ex)
                {
                    CnCLogger.Log.warn("Exception on killDownload: " + ex.getMessage());
                }
            }
        }
        return result;
    }

    public Bundle mExtras = new Bundle();

    public final Object mLock = new Object();

    @Override
    public void setPriority2(int priority) {
        enqueueMessage(createDelayedMessage(8, priority));
    }

    public int getAllowedUsage(Context context, String assetId) {
        return networkMonitor2.getThrottleDownload();
    }

    /**
     * A setting that is missing or cannot be parsed falls back to 1 (IDLE).
     */
    @Override
    public void pause() {
        pendingExtras.putInt("battery_threshold", networkMonitor2.getBatteryThresholdPercent());

        startDownload(
                networkMonitor2.getHttpHeaders(),
                networkMonitor2.getHttpConnectionTimeout(),
                networkMonitor2.getHttpSocketTimeout());

        // get the initial state from the registry and parse it
        String value_str = settings.getSetting("downloader_init_state");
        int state;

        try {
            state = Integer.parseInt(value_str);
        }
        catch (Exception ignored) {
            CnCLogger.Log.verbose("error parsing state defaulting to IDLE");
            state = 1;
        }

        // any state other than IDLE is applied as it is
        if (state != 1) {
            // paused is cleared for every non-IDLE state except 2.
            paused = (state == 2);
            setStatus(state);
        } else{
            setStatusIdle();
        }

        onPause();
    }

    @Override
    public void resume() {
        // This sets config2.paused to true before posting message 9. clearQueue sets it back to
        // false before posting message 10.
        config2.paused = true;
        enqueueMessage(createMessage(9));
    }

    /**
     * Only IDLE (state 1) asks for the next download. Every other known state is only logged.
     */
    public final void processNoneState() {
        if(CnCLogger.Log.shouldLog(DEBUG)) CnCLogger.Log.debug("doNone+ status:" + engineStatus.getState());
        if (!config2.paused && fileStore.getPort() == 1) {
            ScheduledRequestWorker.scheduleAssetViewed(config2.context);
        }
        switch (engineStatus.getState()) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                if(CnCLogger.Log.shouldLog(INFO)) CnCLogger.Log.info("Not a valid state for requesting download. state:" + engineStatus.getState());
                break;
            case 1:
                boolean result = requestDownload();
                if(!result) {
                    if(CnCLogger.Log.shouldLog(INFO)) CnCLogger.Log.info("No file provided for download or still blocked");
                }
                break;
            default:
                break;
        }
        if(CnCLogger.Log.shouldLog(DEBUG)) CnCLogger.Log.debug("doNone-");
    }

    /**
     * The new extras replace config even when no thread is running. A running thread receives them
     * at once, and a failure there is logged rather than thrown.
     */
    @Override
    public void startDownload(Bundle attributes, int priority, int policy) {
        config = attributes;
        if (this.activeThread.get() != null) {
            try {
                activeThread.get().setExtras(config);
            }
            catch (Exception e) {
                CnCLogger.Log.warn("Could not set headers on current download thread");
            }
        }
    }

    /**
     * Each bit group refreshes one cached setting. 1|2 refreshes the speed estimate and start
     * time, 0x8000 the retry count, 4|8 the allowed cell usage, 0x100|0x200 the progress
     * thresholds, and 0x1000 the throttle factor. The method always returns true, so the message
     * is consumed even if a kill fails.
     */
    public final boolean applyFlags(int flags) {
        if((flags & 2) > 0 || (flags & 1) > 0) {
            config2.speedEstimate = storageMonitor.getProgress(this);
            config2.startTime = System.nanoTime();
        }
        if((flags & 0x8000) > 0) {
            config2.retryCount = storageMonitor.getActiveCount();
        }
        if((flags & 8) > 0 || (flags & 4) > 0) {
            if (CnCLogger.Log.shouldLog(DEBUG)) {
                CnCLogger.Log.debug(String.format(Locale.US, "Setting quota changed. Updating allowed usage from %.0f", config2.allowedCell));
            }
            config2.allowedCell = storageMonitor.getSpeed(this);
            if (CnCLogger.Log.shouldLog(DEBUG)) {
                CnCLogger.Log.debug(String.format(Locale.US, "Setting quota changed. Updating allowed usage to %.0f", config2.allowedCell));
            }
        }
        // check if the update intervals changed
        if ((flags & 0x200) > 0 || (flags & 0x100) > 0) {
            Bundle progressConfig = storageMonitor.getStatusBundle(this);
            DownloadConfig holder = config2.observerHolder;
            if(holder != null) {
                long millisecond = progressConfig.getLong("virtuososdk.progressupdate.onMillisecond");
                int percent = progressConfig.getInt("virtuososdk.progressupdate.onPercent");
                holder.setUpdateThresholds(millisecond, percent);
            }
        }

        if((flags & 0x1000) > 0) {
            if (config2.observerHolder != null) {
                int usage = getAllowedUsage(config2.context, config2.assetId);
                config2.observerHolder.setThrottleFactor(usage);
            }
        }

        if((flags & 0x10) > 0 || (flags & 0x40) > 0) {
            // no action is taken for these flags here
        }

        // The kill path is only considered while DOWNLOADING (state 0). Every other state goes
        // through onResume instead.
        if (engineStatus.getState() != 0) {
            onResume();
        }
        else {
            // 0x20 forces a kill. 0x800000 kills only if isEnabled2 reports false. Kill code 15
            // means still enabled and 18 means disabled. For example, 0x800000 with enablement
            // lost sends 18, while 0x800020 with enablement intact sends 15.
            int killRequested = flags & 0x20;
            if (killRequested > 0 || (flags & 0x800000) > 0) {
                try {
                    boolean disabledDetected;
                    if((flags & 0x800000) > 0) {
                        disabledDetected = fileStore.isEnabled2();
                        if(!disabledDetected) {
                            if(CnCLogger.Log.shouldLog(INFO)) CnCLogger.Log.info("Sending kill because of license failure or shutdown");
                        }
                    } else {
                        disabledDetected = true;
                    }
                    if (killRequested > 0 || !disabledDetected) {
                        if(CnCLogger.Log.shouldLog(INFO)) CnCLogger.Log.info("Sending kill so enablement is rechecked");
                        this.onError();
                        DownloadThread thread = this.activeThread.get();
                        if (thread != null) {
                            thread.kill(disabledDetected ? 15 : 18, this);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }

        this.onPause();
        return true;
    }

    @Override
    public boolean startDownloadWithCallback(Bundle attributes, DownloadUpdateListener callback) {
        boolean result = false;

        if (attributes != null) {
            Parcelable parcelable = attributes.getParcelable("download_file_data");
            if (parcelable != null) {
                IEngVAsset unlock = (IEngVAsset) parcelable;
                // Segmented files are accepted only with table id 10. The exception is thrown
                // before generalLock is taken, so no cleanup is needed.
                if (unlock instanceof IEngVSegmentedFile && unlock.getTableId() != 10) {
                    throw new IllegalArgumentException("Secondary downloads cannot be used for segmented files");
                }

                try {
                    generalLock.lock();
                    ChainedDownloadListener chain = new ChainedDownloadListener(callback, config2.flags);
                    CountDownLatch message = new CountDownLatch(1);
                    BlockingDownloadListener block = new BlockingDownloadListener(message, callback, this);

                    DownloadState state = new DownloadState();
                    state.context = config2.context;
                    state.assetId = config2.assetId;
                    state.asset = config2.asset;
                    state.flags = chain;

                    // The holder is created lazily and then shared between the primary state and
                    // every secondary state.
                    if (config2.observerHolder == null) {
                        int usage = getAllowedUsage(config2.context, config2.assetId);
                        config2.observerHolder = new DownloadConfig(usage);
                    }

                    state.observerHolder = config2.observerHolder;

                    // only one secondary download runs at a time
                    while (pendingThread.get() != null) {
                        condition.await();
                    }

                    if(CnCLogger.Log.shouldLog(INFO)) CnCLogger.Log.info("c[ " + config2.assetId + "] Creating secondary download thread for " + unlock.getUniqueKey());
                    pendingThread.compareAndSet(null, new DownloadThread(
                            unlock, this, state,
                            block,
                            chain, chain.getProgress(), chain.getFlags()));
                    pendingThread.get().setPriority(state.observerHolder.getThreadPriority());
                    pendingThread.get().start();

                    // This blocks the caller, still holding generalLock, until the listener counts
                    // the latch down. A status code of 0 or less counts as success.
                    message.await();

                    result = BlockingDownloadListener.statusOf(block).getState() <= 0;
                } catch (InterruptedException e) {
                    if(CnCLogger.Log.shouldLog(INFO)) CnCLogger.Log.info("Secondary download queued item failed to start. Interrupted.");
                    return false;
                }
                finally {
                    // Cleanup always runs, including after an interrupt. It clears the slot and
                    // wakes the threads waiting in the loop above.
                    try {
                        pendingThread.set(null);
                        condition.signalAll();
                        generalLock.unlock();
                    } catch (Exception anyException) {
                        if (CnCLogger.Log.shouldLog(DEBUG))
                            CnCLogger.Log.debug("Exception caught and handled in SecondaryDownloadThread cleanup");
                    }
                }
            }
        }

        if (CnCLogger.Log.shouldLog(DEBUG)) CnCLogger.Log.debug("Secondary download request missing details");

        return result;
    }

    @Override
    public Metric getSpeedMeter() {
        return this.config2.uploadMeter;
    }

    /**
     * Usage is counted in maxRate and also taken from the cell budget.
     */
    public final synchronized void addQuotaUsage(int bytes) {
        this.config2.maxRate += (double) bytes;
        this.reduceCellBudget(bytes);
    }

    @Override
    public void stop() {
        this.mExtras.clear();
    }

    /**
     * paused is set before any state check. While DOWNLOADING, the active thread is killed with
     * code 2, and PAUSED is set here only if that kill throws. An already PAUSED engine is left as
     * it is, and every other state becomes PAUSED directly. Always returns true.
     */
    public final boolean doPause() {
        if(CnCLogger.Log.shouldLog(DEBUG)) CnCLogger.Log.debug("doPause+");

        paused = true;

        if (engineStatus.getState() == 0 || engineStatus.getState() == 2) {
            if (engineStatus.getState() == 0) {
                try {
                    DownloadThread thread = this.activeThread.get();
                    if (thread != null) {
                        thread.kill(2, this);
                    }
                }
                catch (Exception ex) {
                    CnCLogger.Log.warn("Exception on pause download", ex);
                    setStatus(2);
                }
            }
        } else {
            setStatus(2);
        }

        if(CnCLogger.Log.shouldLog(DEBUG)) CnCLogger.Log.debug("doPause-");

        return true;
    }

    @Override
    public void onBatteryLow() {
        pendingExtras.putInt("battery_threshold", networkMonitor2.getBatteryThresholdPercent());

        // -1 is passed as the battery level.
        onBatteryLevelChanged(-1);
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public void clearQueue() {
        config2.paused = false;
        enqueueMessage(createMessage(10));
    }

    @Override
    public void removeItem(int stats) {
        enqueueMessage(createDelayedMessage(11, stats));
    }

    /**
     * Messages are processed strictly in order. The head is only peeked under mLock, and it is
     * removed only when its handler returns true. A handler that returns false leaves its message
     * at the head, so it is handled again on the next call. An empty queue is treated as message
     * 0.
     */
    public final synchronized void handleNextMessage() {
        Message message = null;
        int what;
        synchronized (mLock) {
            if (!pendingMessages.isEmpty()) {
                message = pendingMessages.get(0);
                what = message.what;
            } else {
                what = 0;
            }
        }
        if (CnCLogger.Log.shouldLog(DEBUG)) CnCLogger.Log.debug("Handling  MESSAGE " + message);

        // a handled message is removed from the queue
        boolean handled;
        // Message codes come from the public methods: 2 requestRestart, 4 requestPause, 5
        // queueResume, 6 onSettingsChanged (flags in arg1), 8 setPriority2 (arg1), 9 resume, 10
        // clearQueue, 11 removeItem (arg1).
        switch (what) {
            case 0:
                processNoneState();
                // There is no queued message to remove, so the idle check runs again on every
                // empty pass.
                handled = false;
                break;
            case 1:
                handled = removeDownload(false);
                break;
            case 2:
                {
                    // arg1 is a sleep in milliseconds taken on this thread while the engine
                    // monitor is held. An interrupt cuts the sleep short, but the restart still
                    // goes ahead.
                    int delay = message.arg1;
                    if (delay > 0) {
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException ignored) {}
                    }
                    handled = resumeDownload(true);
                    break;
                }
            case 3:
                handled = doSwitch(false);
                break;
            case 4:
                handled = doPause();
                break;
            case 5:
                handled = resumeDownload(false);
                break;
            case 6:
                handled = applyFlags(message.arg1);
                break;
            case 7:
                handled = removeDownload(true);
                break;
            case 8:
                handled = handleDeletion(message.arg1);
                break;
            case 9:
                handled = startFlush();
                break;
            case 10:
                handled = finishFlush();
                break;
            case 11:
                handled = doItemPause(message.arg1);
                break;
            default:
                CnCLogger.Log.error("UNHANDLED MESSAGE " + message);
                handled = false;
                break;
        }
        if (handled) {
            synchronized (mLock) {
                pendingMessages.remove(0);
            }
        }
    }

    @Override
    public Metric getStallMeter() {
        return config2.stallTimer;
    }

    /**
     * lastRate is the reserved storage. A release larger than the reservation clamps it to 0:
     * reserving 1000 and releasing 1500 leaves 0, not -500.
     */
    public final void releaseReservedStorage(int bytes) {
        config2.stateLock.lock();
        if ((config2.lastRate -= (double) bytes) < 0.0) {
            if (CnCLogger.Log.shouldLog(DEBUG)) CnCLogger.Log.debug("clear reserved storage reset reserved");
            config2.lastRate = 0.0;
        }
        // This wakes threads waiting on stateChanged for reserved storage to drop.
        config2.stateChanged.signalAll();
        config2.stateLock.unlock();
    }

    @Override
    public void queueResume() {
        enqueueMessage(createMessage(5));
    }

    @Override
    public void onSettingsChanged(int flags) {
        enqueueMessage(createDelayedMessage(6, flags));
    }

    /**
     * This moves bytes from reserved to used (peakSpeed). With 4096 reserved and 4096 committed,
     * used grows by 4096 and the reservation becomes 0, clamped like a release.
     */
    public final void commitReservedStorage(int bytes) {
        config2.stateLock.lock();
        double amount = bytes;
        config2.peakSpeed += amount;
        if ((config2.lastRate -= amount) < 0.0) {
            if (CnCLogger.Log.shouldLog(DEBUG)) CnCLogger.Log.debug("safe increment storage reset reserved");
            config2.lastRate = 0.0;
        }
        config2.stateChanged.signalAll();
        config2.stateLock.unlock();
    }

    @Override
    public synchronized void updateAssetProgress(IAsset asset, Bundle bundle) {
        long segmentSize = bundle.getLong("virtuoso_file_segment_size", 0L);
        boolean complete = bundle.getBoolean("virtuoso_file_complete", false);
        // The asset is matched by unique key. In the active-download branch only segmented assets
        // are updated in memory, and nothing is persisted there.
        if (activeThread.get() != null && DownloadThread.assetOf(activeThread.get()) != null
                && DownloadThread.assetOf(activeThread.get()).getUniqueKey().equals(asset.getUniqueKey())) {
            // the asset is being downloaded right now
            if (asset instanceof ISegmentedAsset) {
                IEngVSegmentedFile file = (IEngVSegmentedFile) DownloadThread.assetOf(activeThread.get());
                file.setCurrentSize(file.getCurrentSize() + segmentSize);
                int segmentCount = file.getQualityLevel();
                // The completed count is capped, so with 10 of 10 segments done an extra report
                // stays at 10.
                file.setSegmentCount(Math.min(file.getVariantCount() + 1, segmentCount));
            }
        } else {
            IIdentifier identifier = config2.asset.get(asset.getType());
            if (asset instanceof ISegmentedAsset) {
                IEngVSegmentedFile file = (IEngVSegmentedFile) identifier;
                // A missing segment index reads as -1. If no segment is found, the update is
                // skipped.
                int index = bundle.getInt("virtuoso_file_segment", -1);
                SegmentRecord segment = (SegmentRecord) file.getSegment(config2.context, index);
                if (segment != null) {
                    if (complete) {
                        segment.flush();
                    }
                    file.validateSegments(config2.context, segment);
                    config2.asset.getQueue2().updateFromDownloader(file, false);
                }
            } else {
                IEngVFile file = (IEngVFile) identifier;
                // For a single file the reported segment size replaces the current size rather
                // than adding to it.
                file.setCurrentSize(segmentSize);
                config2.asset.getQueue2().updateFromDownloader(file, false);
                if (CommonUtil.DoubleUtil.almostEqual(file.getCurrentSize(), file.getExpectedSize())) {
                    config2.asset.getQueue2().markDownloadComplete(file);
                }
            }
        }
    }

    /**
     * This scans for a queued restart (message 2) without removing it.
     */
    public final boolean hasPendingRestart() {
        for (Message message : pendingMessages) {
            if (message.what == 2) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void requestPause() {
        enqueueMessage(createMessage(4));
    }

    @Override
    public void requestRestart() {
        enqueueMessage(createMessage(2));
    }

    /**
     * These are the numeric engine states used by the dispatch and pause logic. Unknown values map
     * to INVALID.
     */
    public final String stateName(int state) {
        switch (state) {
            case 0:
                return "DOWNLOADING";
            case 1:
                return "IDLE";
            case 2:
                return "PAUSED";
            case 3:
                return "DISABLED";
            case 4:
                return "BLOCKED";
            case 5:
                return "ERROR";
            case 6:
                return "AUTH_FAILURE";
            default:
                return "INVALID";
        }
    }

    @Override
    public void onStatusChanged(int status, Bundle bundle) {
        changeStatus(status, bundle, false);
    }

    @Override
    public Metric getDownloadMeter() {
        return config2.downloadMeter;
    }

    public boolean started = false;

    public long assetExpiry = 0L;


    /**
     * Returns true only when a new download thread was started; every refusal or restart returns
     * false.
     */
    public final boolean requestDownload() {
        CnCLogger logger = CnCLogger.Log;
        CommonUtil.CnCLogLevel level = CommonUtil.CnCLogLevel.DEBUG;
        if (logger.shouldLog(level)) {
            logger.debug("requestDownload+");
        }
        // A flush in progress refuses new downloads.
        if (config2.paused) {
            if (logger.shouldLog(level)) {
                logger.debug("requestDownload- flush in progress: will wait..");
            }
            return false;
        }
        // Downloading is refused only when both fileStore checks fail.
        if (!fileStore.isEnabled2() && !fileStore.isDebug2()) {
            if (logger.shouldLog(level)) {
                logger.debug("requestDownload- device is not download enabled.");
            }
            return false;
        }
        // Any request made while a thread is registered forces a restart and returns false. A live
        // thread is killed with code 15 and a retry is scheduled, while a dead one is cleared and
        // message 1 is posted again.
        DownloadThread current = activeThread.get();
        if (current != null) {
            logger.error("requestDownload- Download Request while current download in progress. Forcing restart!!");
            boolean alive = current.isAlive();
            boolean logEnabled = logger.shouldLog(level);
            if (alive) {
                if (logEnabled) {
                    logger.debug("requestDownload- thread still appears to be alive");
                }
                onError();
                current.kill(15, this);
                scheduleRetry(this, current);
            } else {
                if (logEnabled) {
                    logger.debug("requestDownload- thread dead, resetting state");
                }
                onError();
                // Clears whatever thread is stored at this moment, not necessarily the one read
                // above.
                activeThread.compareAndSet(activeThread.get(), null);
                onPause();
            }
            return false;
        }
        double cellUsage = storageMonitor.getSpeed(this);
        double storageUsage = storageMonitor.getProgress(this);
        if (logger.shouldLog(level)) {
            logger.debug("c[ " + config2.assetId + "] New Storage Settings received store_usage[ "
                    + String.format(Locale.US, "%1$,.2f", storageUsage) + " ] cell_usage[ "
                    + String.format(Locale.US, "%1$,.2f", cellUsage) + " ]");
        }
        if (engineStatus.getState() == 4) {
            int reason = checkPermissions();
            // a cell or storage block is lifted once the matching allowance is positive again
            boolean unblocked = reason == 0 || (reason == 1 ? cellUsage > 0.0 : reason == 4 && storageUsage > 0.0);
            if (!unblocked) {
                if (logger.shouldLog(level)) {
                    logger.debug("requestDownload- still blocked " + reason);
                }
                return false;
            }
        }
        // While status is 6, a fileStore port of 4 keeps downloads blocked. Otherwise the
        // permission code must be 0 before continuing.
        if (engineStatus.getState() == 6) {
            if (fileStore.getPort() == 4) {
                if (logger.shouldLog(level)) {
                    logger.debug("requestDownload- still blocked shutdown");
                }
                return false;
            }
            Common.LicenseState permission = new CommonUtil.LicenseValidator().validateLicense().getReporter();
            if (permission.getResultCode() != 0) {
                if (logger.shouldLog(level)) {
                    logger.debug("requestDownload- still blocked " + permission);
                }
                return false;
            }
        }
        Bundle next = storageMonitor.getAssetInfo(this);
        if (next != null) {
            DownloadState state = config2;
            // observerHolder is created once per state. The progress interval and percent from
            // each bundle are applied to it every time.
            if (state.observerHolder == null) {
                state.observerHolder = new DownloadConfig(getAllowedUsage(state.context, state.assetId));
            }
            if (next.containsKey("virtuososdk.progressupdate.onMillisecond")) {
                config2.observerHolder.setMinUpdateInterval(next.getLong("virtuososdk.progressupdate.onMillisecond"));
            }
            if (next.containsKey("virtuososdk.progressupdate.onPercent")) {
                config2.observerHolder.setMinUpdateIntervalPercent(next.getInt("virtuososdk.progressupdate.onPercent"));
            }
            Parcelable parcelable = next.getParcelable("download_file_data");
            if (parcelable != null) {
                // Per-download storage bookkeeping restarts here, so checkStorageAvailable
                // measures its 30 s window and its reservations from this start.
                config2.speedEstimate = storageUsage;
                config2.startTime = System.nanoTime();
                config2.allowedCell = cellUsage;
                config2.peakSpeed = 0.0;
                config2.maxRate = 0.0;
                config2.lastRate = 0.0;
                config2.allowanceUsed = 0.0;
                config2.retryCount = storageMonitor.getActiveCount();
                config2.cancelled.set(false);
                IEngVAsset asset = (IEngVAsset) parcelable;
                if (logger.shouldLog(level)) {
                    logger.debug("c[ " + config2.assetId + "] Creating download thread for " + asset.getUniqueKey());
                }
                // The check at the top cannot stop another caller from registering a thread in
                // between, so a lost race throws instead of running two download threads.
                if (!activeThread.compareAndSet(null, new DownloadThread(asset, this, config2))) {
                    throw new UnhandledDownloadException("Download thread is still active");
                }
                // The status is set before the thread starts, so the thread never runs while the
                // old status still stands.
                setStatus(0);
                assetExpiry = Long.MAX_VALUE;
                assetExpiry = PermissionChecker.computeExpiry(asset.getDownloadedBytes(), asset.getTotalBytes(), asset.getSizeBytes(), asset.getExpiryTime(), asset.getStartTime());
                activeThread.get().setPriority(config2.observerHolder.getThreadPriority());
                activeThread.get().start();
                if (logger.shouldLog(level)) {
                    logger.debug("requestDownload-");
                }
                return true;
            }
            // When no file is given, the bundle keys choose the status. Max-erred items with mda,
            // mad or mac give status 4, erred-only gives 5, and blocked FP items give 4 only while
            // a block reason is non-zero. Any other case leaves the status alone.
            if (next.containsKey("JUST_MAX_ERRED_ITEMS_WITH_MDA")) {
                if (logger.shouldLog(level)) {
                    logger.debug("c[" + config2.assetId + "] no file provided as queue only has erred and mda items.");
                }
                setStatus(4);
            } else if (next.containsKey("JUST_MAX_ERRED_ITEMS_WITH_MAD")) {
                if (logger.shouldLog(level)) {
                    logger.debug("c[" + config2.assetId + "] no file provided as queue only has erred and mad items.");
                }
                setStatus(4);
            } else if (next.containsKey("JUST_MAX_ERRED_ITEMS_WITH_MAC")) {
                if (logger.shouldLog(level)) {
                    logger.debug("c[" + config2.assetId + "] no file provided as queue only has erred and mac items.");
                }
                setStatus(4);
            } else if (!next.containsKey("JUST_BLOCKED_FP_ITEMS")) {
                if (next.containsKey("JUST_MAX_ERRED_ITEMS")) {
                    if (logger.shouldLog(level)) {
                        logger.debug("c[" + config2.assetId + "] no file provided as queue only has erred items.");
                    }
                    setStatus(5);
                } else if (logger.shouldLog(level)) {
                    logger.debug("c[" + config2.assetId + "] no file provided.");
                }
            } else {
                if (logger.shouldLog(level)) {
                    logger.debug("c[" + config2.assetId + "] no file provided as queue only has blocked FP items.");
                }
                if (checkPermissions() != 0) {
                    if (logger.shouldLog(level)) {
                        logger.debug("c[" + config2.assetId
                                + "] FP items blocked due to environmental conditions. Marking download blocked.");
                    }
                    setStatus(4);
                }
            }
        }
        if (logger.shouldLog(level)) {
            logger.debug("requestDownload-");
        }
        return false;
    }

    @Override
    public String getUserAgent() {
        return config2.assetId;
    }

    /**
     * Runs at most once, while downloadExecutor is null. The download pool has a fixed size of max
     * threads, and tasks the update pool rejects are passed to this engine.
     */
    public final void initExecutors() {
        if(downloadExecutor == null) {
            DownloadSpec spec = DownloadSpec.getDefault();
            int max = spec.getDownloadThreads(networkMonitor2);
            CnCLogger log = CnCLogger.Log;
            if(log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                log.debug("Starting up downloader with params: %s, and max download threads: %d", spec.toString(), max);
            }
            this.downloadExecutor = new CnCThreadPoolExecutor(max, max, new NamedThreadFactory("downld"));
            CnCThreadPoolExecutor pool = new UpdateThreadPool(
                    spec.getUpdateThreads(),
                    spec.getUpdateThreads(), new NamedThreadFactory("upd", 6),
                    messageQueue
            );
            this.downloader = pool;
            // The callback and the update pool share messageQueue, lockToken and the listener
            // lists.
            callback = new SchedulerHandler(stateLock, listeners, listeners2, lockToken, pool, messageQueue);
            pool.setListener(callback);
            this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("rej", 5));
            downloader.setRejectedExecutionHandler(this);
        }

    }

    /**
     * Setting cancelled first means only the first caller waits, and any later caller gets false
     * at once. The wait is capped at 10 s in 100 ms slices, and interrupts are swallowed so the
     * loop keeps going until that deadline.
     */
    public boolean waitForFlush() {
        final boolean result;

        if(config2.cancelled.getAndSet(true)) {
            return false;
        }
        config2.stateLock.lock();
        try {
            final long timeout = System.currentTimeMillis() + 10000;
            while(CommonUtil.DoubleUtil.isGreater(config2.lastRate, 0.0) && (System.currentTimeMillis() < timeout)) {
        try {
                    config2.stateChanged.await(100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
            }
            result = CommonUtil.DoubleUtil.isGreater(config2.lastRate, 0.0);
        } finally {
            config2.stateLock.unlock();
        }
        return !result;
    }

    /**
     * Cancels any pending message 2 for this engine, including the delayed one posted by onStop or
     * onCleanup.
     */
    @Override
    public void onError() {
        this.handler.removeMessages(2, this);
    }

    /**
     * Removing first keeps at most one message 1 for this engine queued.
     */
    @Override
    public void onPause() {
        this.handler.removeMessages(1, this);
        Message msg = new Message();
        msg.what = 1;
        msg.obj = this;
        handler.sendMessage(msg);
    }

    /**
     * Posts message 2 only when no delayed one is pending; otherwise message 1 is posted again.
     */
    @Override
    public void onResume() {
        synchronized (lock) {
            if (!hasPendingRestart()) {
                Message m = createMessage(2);
                enqueueMessage(m);
            } else {
                onPause();
            }
        }
    }

    @Override
    public void onStart() {
        final Bundle bund = new Bundle();
        bund.putBoolean("DO_NOT_ISSUE_STOP_NOTIFICATON", true);
        onStatusChanged(1, bund);
    }

    /**
     * Message 2 fires after 3 s unless onError removes it first.
     */
    @Override
    public void onStop() {
        Message msg = new Message();
        msg.what = 2;
        msg.obj = this;
        handler.sendMessageDelayed(msg, 3000L);
    }

    /**
     * Status 6 with a fileStore port of 4 is reported to clients as 1. The action name is prefixed
     * with config2.assetId through getUserAgent.
     */
    @Override
    public void updateSettings() {
        final Bundle extras = new Bundle();
        int engineStatus = this.engineStatus.getState();
        if(engineStatus == 6 && fileStore.getPort() == 4) {
            engineStatus = 1;
        }
        extras.putInt("engineStatus", engineStatus);
        CommonUtil.BroadcastUtil.sendBroadcastWithExtras(getUserAgent() +
                ".virtuoso.intent.action.ENGINE_STATUS_UPDATE", extras, VirtuosoContentBox.ClientMessageReceiver.class);
    }

    /**
     * purgeDependencies runs before the message is queued. true queues message 7 and false queues
     * message 1.
     */
    @Override
    public void setWifiOnly(boolean b) {
            purgeDependencies(b);
            Message msg;
            if (!b) {
                msg = createMessage(1);
            } else
                msg = createMessage(7);
        enqueueMessage(msg);
    }

    public final void setStatusIdle() {
        setStatus(1);
    }

    @Override
    public VirtuosoEngineStatus getStatus() {
        return this.engineStatus;
    }

    /**
     * Bit 0 of the feature flags chooses status 4 or status 5 followed by onStart.
     */
    @Override
    public void onSettingsUpdate(Bundle iMessageData) {
        if(1 == (getFeatureFlags() & 1)) {
            onStatusChanged(4, iMessageData);
        } else {
            onStatusChanged(5, iMessageData);
            onStart();
        }
    }

    /**
     * Adds a message 2 delayed by 1 s only if none is pending already.
     */
    @Override
    public void onCleanup() {
        synchronized (lock) {
            if(!hasPendingRestart()) {
                CnCLogger log = CnCLogger.Log;
                if(log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    log.debug("ADDING DELAYED RESUME MESSAGE ");
                }
                Message m = createDelayedMessage(2, 1000);
                enqueueMessage(m);
            }
        }

    }

    /**
     * Teardown order: cancel the pending message 2, quit the handler, stop the callback, pause and
     * kill the current thread, then stop the executors. The blocking waits happen on a separate
     * thread.
     */
    @Override
    public void setCleanupListener(final CleanupListener listener) {
        synchronized(this) {
            CnCLogger log = CnCLogger.Log;
            if(log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                log.debug("Called cleanup on downloader");
            }
            if(config2.flags == null) {
                if(log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    log.debug("Downloader already shutting down");
                }
                if(listener != null) {
                    listener.cleanupComplete();
                }
                return;
            }

            onError();

            ((DownloadHandler)handler).quit();
            if(callback != null) {
                callback.stop();
            }
            final DownloadThread thread = activeThread.get();
            if(null != thread) {
                try {
                    thread.setPaused(true);
                    thread.kill(519, this);
                } catch (Exception e) {}
            }
            // Both executors are stopped only when downloadExecutor is non-null, meaning
            // initExecutors has run.
            if(downloadExecutor != null) {
                executor.shutdownNow();
                downloadExecutor.shutdownNow();
            }

            // This thread locks the same monitor as the enclosing block, so it only runs once
            // setCleanupListener returns. It can then hold the monitor for up to 60 + 10 + 60 s
            // while it waits on both pools and the download thread.
            Thread t1 = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized(DownloadEngine.this) {
                        if( null != downloadExecutor ) {
                            try {
                                downloadExecutor.awaitTermination(60, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                CnCLogger.Log.warn("Exception while awaiting thread pool termination");
                            } catch (NullPointerException np) {
                                final CnCLogger log = CnCLogger.Log;
                                if (log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                                    log.verbose("NPException while trying to wait on download thread pool termination");
                                }
                            }
                        }
                        downloadExecutor = null;
                        if( null != thread ) {
                            try {
                                thread.getCompletionLatch().await(10, TimeUnit.SECONDS);
                            } catch (InterruptedException e2) {
                                CnCLogger.Log.warn("Exception while awaiting download thread termination");
                            }
                        }
                        getActiveThread(DownloadEngine.this).set(null);
                        if( null != downloader ) {
                            downloader.setListener(null);

                            downloader.shutdown();
                            try {
                                downloader.awaitTermination(60, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                CnCLogger.Log.warn("Exception while awaiting thread pool termination");
                            } catch (NullPointerException np) {
                                final CnCLogger log = CnCLogger.Log;
                                if (log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                                    log.verbose("NPException while trying to wait on update thread pool termination");
                                }
                            }
                        }
                        downloader = null;
                        if(null != callback) {
                            callback.clearRefs();
                        }
                        callback = null;
                        // Clearing flags makes any later setCleanupListener call finish at once
                        // through the early return.
                        getDownloadContext(DownloadEngine.this).flags = null;
                        getMessageHandler(DownloadEngine.this).removeMessages(1);
                        getMessageHandler(DownloadEngine.this).removeMessages(2);
                        getHandlerThread(DownloadEngine.this).quit();

                        if(null != thread) {
                            thread.clearReferences();
                        }                        if(listener != null) {
                            listener.cleanupComplete();
                        }
                        CnCLogger log = CnCLogger.Log;
                        if(log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            log.debug("Downloader shutdown complete");
                        }
                    }
                }
            });
            t1.start();
        }
    }

    /**
     * changeStatus calls this before engineStatus.setStatus, so the OLD part reflects engineStatus before
     * the change.
     */
    public final void logStatusChange(int status) {
        CnCLogger logger = CnCLogger.Log;
        if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            logger.debug("com.briridor.virtuososdk.HARNESS_NOTIFICATION_SENDER",
                    "OLD: " + stateName(engineStatus.getState()) + " NEW: " + stateName(status));
        }
    }

    public final Message createDelayedMessage(int what, int delay) {
        return createMessageWithArg(what, delay);
    }

    public final Message obtainMessage(int what, Object obj) {
        return buildMessage(what, obj, 0, 0);
    }

    public final Message buildMessage(int what, Object obj, int arg1, int arg2) {
        final Message m = new Message();
        m.what = what;
        m.obj = obj;
        m.arg1 = arg1;
        m.arg2 = arg2;
        return m;
    }

    /**
     * The completion callback runs under stateLock. A flush in progress reports 517, and a missing
     * result or -1 reports 514.
     */
    public final void submitAddAsset(final IEngVAsset asset, final int status, final DownloadThread thread) {
        dispatchRequest(new DownloadTask(30, asset, status, thread, this), new UpdateThreadPool.Callback() {
            @Override
            public <T, E> void onComplete(T result, E source) {
                CnCLogger logger = CnCLogger.Log;
                logger.info("COMPLETION CALLBACK - add asset sanity check");
                if (result instanceof DownloadMessage) {
                    try {
                        DownloadEngine.this.stateLock.lock();
                        DownloadMessage.Result outcome = ((DownloadMessage) result).getResult();
                        // a flush in progress overrides the task's own result
                        int code = getDownloadContext(DownloadEngine.this).paused ? 517
                                : outcome != null && ((Integer) outcome.getValue()).intValue() != -1
                                ? ((Integer) outcome.getValue()).intValue()
                                : 514;
                        logger.info("ADD ASSET COMPLETE");
                        enqueueAssetCommand(DownloadEngine.this, asset, code, thread);
                    } finally {
                        DownloadEngine.this.stateLock.unlock();
                    }
                }
            }
        });
    }

    /**
     * Segment adds are dropped for a thread killed with code 16, 17 or 515; other kill codes still
     * queue the task.
     */
    public final void addSegmentedFile(IEngVSegmentedFile file, SegmentRecord segment, DownloadThread thread) {
        if (thread != null && DownloadThread.abortedOf(thread).get()
                && (DownloadThread.killCodeOf(thread).intValue() == 17
                || DownloadThread.killCodeOf(thread).intValue() == 16
                || DownloadThread.killCodeOf(thread).intValue() == 515)) {
            CnCLogger.Log.info("Skipping message add as thread killed");
            return;
        }
        dispatch(new DownloadTask(10, file, segment, thread, this));
    }

    /**
     * Allowance minus current usage minus sizes already reserved by checkStorageAvailable.
     * Example: 1000 - 200 - 50 = 750.
     */
    public double getAvailableStorage() {
        config2.stateLock.lock();
        try {
            return config2.speedEstimate - config2.peakSpeed - config2.lastRate;
        } finally {
            config2.stateLock.unlock();
        }
    }

    /**
     * Reserves itemSize in lastRate on every call, even when it returns false, and rereads the
     * allowance from storageMonitor when the last read is over 30 s old or the item does not fit.
     * Example: allowance 1000, current 200, reserved 100, item 300 gives 1000 >= 600, so true, and
     * reserved becomes 400.
     */
    public boolean checkStorageAvailable(int itemSize) {
        config2.stateLock.lock();
        try {
            long diff = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - config2.startTime);
            boolean refresh = config2.speedEstimate >= config2.peakSpeed + itemSize + config2.lastRate ? true : false;
            // re-read the allowance when the last check is stale or the item does not fit
            if (diff > 30L || !refresh) {
                CnCLogger log = CnCLogger.Log;
                log.info("Previous allowed storage: " + Double.toString(config2.speedEstimate));
                log.info("Previous current storage: " + Double.toString(config2.peakSpeed));
                log.info("Previous available storage: " + Double.toString(config2.speedEstimate - config2.peakSpeed));
                final double prevEstimate = config2.speedEstimate;
                config2.startTime = System.nanoTime();
                final double peakProgress = storageMonitor.getProgress(this);

                config2.speedEstimate = peakProgress;
                // If the allowance shrank, the current usage drops by the same amount, floored at
                // 0; if it grew, current usage restarts at 0. Example: allowance 1000 falls to
                // 900, so current 200 becomes 100.
                if(config2.speedEstimate <= prevEstimate) {
                    double diff2 = prevEstimate - config2.speedEstimate;
                    config2.peakSpeed = config2.peakSpeed - diff2;
                    if(config2.peakSpeed < 0) {
                        config2.peakSpeed = 0;
                    }
                } else {
                    config2.peakSpeed = 0;
                }
                log.info("New allowed storage: " + Double.toString(config2.speedEstimate));
                log.info("New current storage: " + Double.toString(config2.peakSpeed));
                log.info("New available storage: " + Double.toString(config2.speedEstimate - config2.peakSpeed));

                refresh = config2.speedEstimate >= config2.peakSpeed + itemSize + config2.lastRate ? true : false;
            }
            config2.lastRate = config2.lastRate + itemSize;
            return refresh;
        } catch (Exception e) {
            CnCLogger log = CnCLogger.Log;
            if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                log.debug("Issue in storageokay: " + e.getMessage());
            }
        } finally {
            config2.stateLock.unlock();
        }
        return false;
    }

    /**
     * A repeat of the current status is dropped unless force is set. A null bundle is replaced
     * with an empty one.
     */
    public final void changeStatus(int status, Bundle b, boolean force) {
        final CnCLogger log = CnCLogger.Log;
        if(log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            log.debug("c[ " + config2.assetId + "] Engine changing status: from " + engineStatus.getState() + " to " + status);

        if( status == engineStatus.getState() && !force ) {
            if (log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                log.info("Status is the same not sending status change");
            }
            return;
        }
        logStatusChange(status);
        if (b == null) {
            b = new Bundle();
        }
        // Moving from status 1 to 5 suppresses the stop notification.
        if (engineStatus.getState() == 1 && status == 5) {
            b.putBoolean("DO_NOT_ISSUE_STOP_NOTIFICATON", true);
        }
        engineStatus.setStatus(status);
        engineStatus.setExtras(b);
        // Listeners get a separate VirtuosoEngineStatus, not the engine's own engineStatus object.
        VirtuosoEngineStatus update = new VirtuosoEngineStatus();
        update.setExtras(b);
        update.setStatus(status);
        Bundle data = new Bundle();
        data.putInt("download_update_type", 0);
        data.putParcelable("download_update_data", update);
        config2.flags.downloadUpdate(this, 0, data);
    }

    public void setStatus(int status) {
        onStatusChanged(status, null);
    }

    public void setStatusShutdown() {
        setStatus(6);
    }

    // Used to resubmit rejected tasks
    public ExecutorService controlExecutor;

    public int getFeatureFlags()
    {
        String flags = settings.getSetting("sdkfeatureflags");
        // A null or empty setting means no flags. A non-numeric value throws
        // NumberFormatException.
        if(TextUtils.isEmpty(flags))
        {
            return 0;
        }
        return (Integer.parseInt(flags));
    }

    /**
     * onPause runs while still holding lock, right after the message is stored.
     */
    public final void enqueueMessage(Message message)
    {
        synchronized (lock)
        {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("ADDING  MESSAGE " + message);
            }
            synchronized (mLock)
            {
                pendingMessages.add(message);
            }
            onPause();
        }
    }

    /**
     * A null message or null obj is ignored, and obj must be a DownloadTask. The range uses the
     * segment type first, then the segmentedFile type, then the asset type, with the asset type
     * second. t.asset must be non-null.
     */
    public final void submitMessage(Message message, UpdateThreadPool.Callback callback){
        if(message != null) {
            if (message.obj != null) {
                DownloadTask t = (DownloadTask)message.obj;
                int firstLevel;
                ISegment segment = t.segment;
                if(segment != null)
                {
                    firstLevel = segment.getSequence();
                } else {
                    IIdentifier segmentedFile = t.segmentedFile;
                    firstLevel = (segmentedFile == null ? t.asset : segmentedFile).getType();
                }
                int secondLevel = t.asset.getType();
                Named.Range r = new Named.Range(firstLevel, secondLevel);
                downloader.submit(new DownloadMessage(message, r, callback));
            }
        }
    }

    /**
     * Dispatches a task without a callback.
     * @param func - task to dispatch
     */
    public final void dispatch(DownloadTask func)
    {
        dispatchRequest(func,null);
    }

    /**
     * Dispatches a task; while paused only asset download and update tasks go through.
     * @param func - task to dispatch
     * @param cb - callback task to execute
     */
    public final void dispatchRequest(DownloadTask func, UpdateThreadPool.Callback cb)
    {

        if(func!=null)
        {
            // While paused, only types 20 and 30 are submitted. Other tasks are dropped, not
            // queued.
            if(!config2.paused
                    || (func.type == 20)
                    || (func.type == 30) )
            {
                submitMessage(obtainMessage(func.type, func), cb);
            }
        }
    }

    /** Resubmits the message of a wrapped task to the executor, marked as a retry. */
    public static class ResubmitRunnable implements Runnable
    {
        public final Runnable task;
        public final ThreadPoolExecutor executor;
        public final CnCReentrantLock lock;

        public ResubmitRunnable(Runnable task, ThreadPoolExecutor executor, CnCReentrantLock lock)
        {
            this.task = task;
            this.executor = executor;
            this.lock = lock;
        }

        @Override
        public void run()
        {
            if(task instanceof UpdateThreadPool.TaskRunnable)
            {
                try
                {
                    lock.lock();
                    DownloadMessage downloadMessage = (DownloadMessage)((UpdateThreadPool.TaskRunnable)task).getTask();
                    // The retry mark must be set before submit, because acceptTask lets a key
                    // listed in retryQueue through only when isRetry() is true. The unwrapped
                    // message is submitted, not the wrapper.
                    downloadMessage.setRetry(true);
                    executor.submit(downloadMessage);

                } finally
                {
                    lock.unlock();
                }
            }
        }
    }

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        CnCLogger.Log.error("Rejected Execution for "+r.toString() );
        // only resubmit while the handler is not shutting down
        if(((DownloadHandler) handler).isQuitting())
        {
            CnCLogger.Log.error("Shutting down so not rescheduling");
        } else {
            this.executor.submit(new ResubmitRunnable(r,executor,stateLock));
        }
    }

    @Override
    public void setTestSettings(Bundle settings){
        boolean powerConnected = false;
        boolean powerDisconnected = false;
        boolean batteryLevelChanged = false;
        if(settings != null)
        {
            // check power attached on sent settings or saved settings
            if(extras.containsKey("battery_charging") && settings.containsKey("battery_charging")){
                boolean oldSetting = extras.getBoolean("battery_charging");
                boolean newSetting = settings.getBoolean("battery_charging");
                if(newSetting != oldSetting)
                {
                    if(!newSetting) {
                        powerDisconnected= true;
                    } else {
                        powerConnected = true;
                    }
                }
            } else if(settings.containsKey("battery_charging"))
            {
                if(!settings.getBoolean("battery_charging")) {
                    powerDisconnected = true;
                } else {
                    powerConnected = true;
                }
            }
            // Check battery level
            if(extras.containsKey("battery_level") && settings.containsKey("battery_level")) {
                int oldLevel = extras.getInt("battery_level");
                int newLevel = settings.getInt("battery_level");
                if(oldLevel != newLevel)
                {
                    batteryLevelChanged = true;
                }
            } else if(settings.containsKey("battery_level")) {
                batteryLevelChanged = true;
            }
            // Values are merged before the callbacks below run, so checkPermissions reads the new
            // settings.
            extras.putAll(settings);

            // The key stays in extras once set, so every later call applies the WiFi setting
            // again.
            if(extras.containsKey("enable_download_wifi"))
            {
                final WifiManager wifiManager = (WifiManager)CommonUtil.getAppContext().getSystemService(Context.WIFI_SERVICE);
                if(wifiManager != null)
                {
                    boolean wifiEnabled = extras.getBoolean("enable_download_wifi");
                    wifiManager.setWifiEnabled(wifiEnabled);
                }
            }
        }
        if(powerConnected)
        {
            onPowerConnected();
        }
        if(powerDisconnected)
        {
            onPowerDisconnected();
        }
        if(batteryLevelChanged){
            onBatteryLevelChanged(extras.getInt("battery_level"));
        }
    }

    @Override
    public int state() {
        // engineStatus starts as null and must be assigned before this or any state check.
        return engineStatus.getState();
    }

    /**
     * Remove the download thread and restart the thread pools if it is the hanging one.
     */
    public final void checkRecoverDownloader(DownloadThread thread) {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("+checkRecoverDownloader");
        // Acts only in state 1 and only when the given thread is the active one, matched by thread
        // id. Any other caller is ignored.
        if (engineStatus.getState() == 1) {
            DownloadThread current = activeThread.get();
            if (current != null && current.getId() == thread.getId()) {
                CnCLogger.Log.warn("Trying to clean up hanging download thread");
                try {
                    // activeThread is cleared before the pools are shut down, so later callers see
                    // no active thread.
                    activeThread.compareAndSet(activeThread.get(),null);
                    downloadExecutor.shutdownNow();
                    downloader.shutdownNow();
                    current.interrupt();
                }catch (Exception e)
                {
                    CnCLogger.Log.error("checkRecoverDownload: Issue closing down old threadpools" , e);
                }
                try{
                    DownloadSpec specs = DownloadSpec.getDefault();
                    int downloadThreads = specs.getDownloadThreads(networkMonitor2);

                    downloadExecutor = new CnCThreadPoolExecutor(downloadThreads, downloadThreads, new NamedThreadFactory("downld"));
                    // The new queue must exist before the update pool is built, because that pool
                    // takes it as its work queue.
                    messageQueue = new OrderedBlockingDeque<>();
                    downloader = new UpdateThreadPool(specs.getUpdateThreads() ,specs.getUpdateThreads() , new NamedThreadFactory("upd", 6), messageQueue);
                    callback = new SchedulerHandler(stateLock, listeners, listeners2, lockToken, downloader, messageQueue);
                    downloader.setListener(callback);
                    downloader.setRejectedExecutionHandler(this);
                } catch (Exception e)
                {
                    CnCLogger.Log.error("checkRecoverDownload: Issue restarting threadpools. Downloader will not operate.", e);
                }
                // onPause runs even if rebuilding the pools failed.
                onPause();
            }
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("-checkRecoverDownloader");
    }

    public final boolean doSwitch(final boolean interruptable) {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("doSwitch+ " + interruptable);
        // While downloading, the active thread is killed with code 15 when the next queued asset
        // has a different unique key (compared ignoring case), or when the switch is
        // interruptable. onError runs first. Any exception, including a missing active thread, is
        // only logged.
        if (engineStatus.getState() == 0) {
            try {
                String id = DownloadThread.assetOf(activeThread.get()).getUniqueKey();
                IIdentifier aN = config2.asset.getQueue2().getCurrentIdentifier();
                boolean diff = aN == null ||  !aN.getUniqueKey().equalsIgnoreCase(id);
                if (diff || interruptable) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) CnCLogger.Log.info("Sending kill");
                    onError();
                    DownloadThread thread = activeThread.get();
                    if(thread != null) {
                        thread.kill(15, this);
                    }
                }
            } catch (Exception e) {
                CnCLogger.Log.error("Exception on switch", e);
            }
        } else if (engineStatus.getState() == 4) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("Currently blocked requesting resume");
            onResume();
        } else if (engineStatus.getState() == 5) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("Currently errored requesting resume");
            onResume();
        } else if (engineStatus.getState() == 6) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("Currently no license requesting resume");
            onResume();
        } else if (engineStatus.getState() == 2) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("Currently paused updating notification");
            Bundle b = storageMonitor.getAssetInfo(this);
            if (b != null) {
                Bundle notificationData = new Bundle();
                notificationData.putInt("failure_reason", 2);
                Parcelable p = b.getParcelable("download_file_data");
                if (p != null) {
                    notificationData.putParcelable("virtuoso_file", (IEngVAsset) p);
                }
                changeStatus(2, notificationData,true);
            }
            onPause();
        } else {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) CnCLogger.Log.info("requesting next");
            onPause();
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("doSwitch-");
        return true;
    }

    public final boolean resumeDownload(final boolean onStartRequest) {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("doResume+ " + onStartRequest);
        if (engineStatus.getState() != 0) {
            int failureReason = checkPermissions();
            if (engineStatus.getState() == 4) {
                double cell = storageMonitor.getSpeed(this);
                double store = storageMonitor.getProgress(this);
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.debug("c[ " + config2.assetId + "] New Storage Settings received store_usage[ " + String.format(Locale.US, "%1$,.2f", store) + " ] cell_usage[ " + String.format(Locale.US, "%1$,.2f", cell) + " ]");
                // In blocked state, a cell block clears once cell speed is positive, and a storage
                // block clears once storage progress is positive. Other reasons stay.
                boolean allow = ((failureReason == 0) ||
                        ((failureReason == 1) && cell > 0) ||
                        ((failureReason == 4) && store > 0));
                if (allow) {
                    // storage or cell has come back up
                    failureReason = 0;
                }
            }

            if(engineStatus.getState() == 6) {
                if (fileStore.isEnabled2()) {
                    failureReason = 0;
                } else if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.debug("AUTH FAILURE ");
                }
            }
            // An errored engine may resume only while some queued item has two errors or fewer.
            if(engineStatus.getState() == 5
                    && config2.asset.getQueue2().getRepeatedErrorCount() < config2.asset.getQueue2().size()) {
                failureReason = 0;
            }
            // A non-start request overrides a pause block and clears the paused flag, so the
            // resume proceeds.
            if (!onStartRequest && failureReason == 5) {
                paused = false;
                failureReason = 0;
            }

            if (failureReason == 0) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("on resume changing to idle");
                onStart();
            } else {
                // An authentication block with threads still counted in fileStore puts the engine
                // into shutdown status.
                if(failureReason == 6 && fileStore.getThreadCount() > 0)
                {
                    if(!onStartRequest && paused)
                    {
                        paused = false;
                    }
                    setStatusShutdown();
                }

                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.debug("Cannot resume permissions do not allow " + failureReason);
                // resume received and we are in blocked cell state
                if (onStartRequest && (failureReason == 1) && storageMonitor.isRunning()) {
                    final Bundle b = new Bundle();
                    b.putInt("failure_reason", 1);
                    changeStatus(4, b,true);
                }
            }
            // onPause runs on every non-downloading path, whether or not onStart was called.
            onPause();
        } else {
            // While downloading, a paused engine stops the active thread with code 0. If that
            // throws, cleanup removes the thread instead.
            if(paused){
                try {
                    DownloadThread t = activeThread.get();

                    if (t != null) {
                        t.kill(0,this);
                    }
                }catch(Exception e){
                    CnCLogger.Log.error("Exception on pause download", e);
                    setWifiOnly(false); // remove current download thread
                }

            }
            CnCLogger.Log.warn("Currently downloading resume is pointless!");
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("doResume-");
        return true;
    }

    /**
     * Removes the given amount from the used cell allowance.
     * @param size - amount to remove
     */
    public final synchronized void reduceCellBudget(int size){
        DownloadState state = config2;
        state.allowanceUsed -= size;
        if (state.allowanceUsed < 0)
            state.allowanceUsed = 0;
    }

    /**
     * Returns a BlockReason code, and the order of checks decides which reason wins.
     * Authentication gives 6, pause 5, cell 1, disabled WiFi 7, storage 4, asset limit 8, battery
     * 2, allowed 0, and otherwise 7 for no network.
     */
    public int checkPermissions() {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) CnCLogger.Log.verbose("CHECKING PERMISSIONS");
        if (engineStatus.getState() == 6)
        {
            return 6;
        }
        if(!fileStore.isEnabled2() && !fileStore.isDebug2())
        {
            Common.LicenseState situation = new CommonUtil.LicenseValidator().validateLicense().getReporter();
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("Blocked authentication. Licence check "+ situation);
            }
            return 6;
        }
        if (engineStatus.getState() == 2 || paused)
        {
            return 5;
        }
        // The storage monitor is refreshed whenever the stored storage settings are at least as
        // recent as timestamp.
        if(timestamp <= CommonUtil.getDiModule().getSettings().getCellQuotaStart())
        {
            storageMonitor.refresh();
        }
        // if the network has changed then update the tracked network info
        NetworkMonitor.NetworkStatus current = CommonUtil.getDiModule().getNetworkMonitor().currentStatus(config2.context);
        // Only a change of type or connected state counts as a new network. A roaming change alone
        // does not update the tracked info.
        boolean neworkUpdated=false;
        if(current != null)
        {
            if(networkMonitor == null)
            {
                neworkUpdated = true;
            } else {
                if(!((networkMonitor.getType() == current.getType()) && (networkMonitor.isConnected() == current.isConnected())))
                    neworkUpdated = true;
            }
            if(neworkUpdated)
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("Resetting network info from permissions check");
                onConnectivityChange(current, !current.isRoaming());
            }
        } else
        {
            if(networkMonitor != null)
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("Resetting network info to NULL from permissions check");
                onConnectivityChange(null, true);
            }
        }
        boolean cell = false;
        // check network connectivity
        boolean wifi = true;
        if(networkMonitor != null)
        {
            cell =(networkMonitor.getType() == ConnectivityManager.TYPE_MOBILE);
            wifi = !cell;
            if ((!wifi) && (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)))
                CnCLogger.Log.debug("CHECKING PERMISSIONS WITH A CELL CONNECTION.");
        }

        // reserveBudget(1) is evaluated before the enable_download_cell flag. When cell is
        // blocked, the unit is handed back through reduceCellBudget, which never drops below zero.
        if(cell && (!reserveBudget(1) || !extras.getBoolean("enable_download_cell", true)))
        {
            reduceCellBudget(1);
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.info("c[ " + config2.assetId + "] Blocking download because of cellular considerations");
                CnCLogger.Log.info("c[ " + config2.assetId + String.format(Locale.US, "] Allowed Cell: %1$,.2f Current Usage: %2$,.2f", config2.allowedCell, config2.maxRate));
            }
            return 1;
        }
        if (wifi && (!extras.getBoolean("enable_download_wifi", true)))
        {
            return 7;
        }
        if(networkMonitor != null && networkMonitor.isRoaming())
        {
            // check if there is enough storage
            boolean permission = checkStorageAvailable(1);
            releaseReservedStorage(1);
            if(!permission)
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                    CnCLogger.Log.info("c[ " + config2.assetId + "] Blocking download because storage not available");
                return 4;
            }

            if(!canStartDownload())
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                    CnCLogger.Log.info("c[ " + config2.assetId + "] Blocking download because download limit reached");
                return 8;
            }
            // check battery
            int detected = pendingExtras.getInt("battery_threshold", -1);
            if(detected < 0)
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                    CnCLogger.Log.info("c[ " + config2.assetId + "] Blocking download for battery because we could not get the setting from the bundle!!");
                return 2;
            }
            if(detected > 0)
            {
                int battery = extras.getInt("battery_level", batteryDefaults.getState());
                if(battery < 0)
                {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.info("c[ " + config2.assetId + "] battery level not known, Setting as if full");
                    // An unknown level counts as full. With threshold 30, a level of -1 becomes
                    // 100 and is allowed when not charging.
                    battery = 100;
                }
                // A threshold above 100 is capped. A value of 150 acts as 100, which blocks at any
                // level below 100 unless charging at 10% or more.
                detected = Math.min(100, detected);
                boolean charging = extras.getBoolean("battery_charging", batteryDefaults.isActive());
                // the threshold only applies when not charging or when the level is below 10%
                if (!charging || battery < 10) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.info("c[ " + config2.assetId + "] battery level (" + battery + ") setting (" + detected + ") charging = " + charging);
                    // For example, threshold 30 and level 25 while not charging returns 2.
                    // Charging at 25 is allowed, but charging at 5 still blocks.
                    if (detected > battery) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                            CnCLogger.Log.info("c[ " + config2.assetId + "] Blocking download because battery level (" + battery + ") < setting (" + detected + ")");
                        return 2;
                    }
                }
            }
            return 0;
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
            CnCLogger.Log.info("c[ " + config2.assetId + "] Blocking download because of no network");
        return 7;
    }

    @Override
    public void onBatteryLevelChanged(int level) {
        // The level argument is not read; the decision comes from checkPermissions using extras.
        // While downloading, a stop is requested on any level change.
        if(engineStatus.getState() != 0 && checkPermissions() == 0) {
            onResume();
        } else if(engineStatus.getState() == 0 && activeThread.get() != null){
            activeThread.get().requestStop();
        }
    }

    @Override
    public void onConnectivityChange(NetworkMonitor.NetworkStatus info, boolean noConnectivity) {
        // Check status
        CommonUtil.NetworkUtil.logNetworkInfo(info);
        WifiManager wife = (WifiManager) CommonUtil.getAppContext().getSystemService(Context.WIFI_SERVICE);
        CommonUtil.NetworkUtil.logWifiState(wife);

        // if our network type has changed while downloading then restart the current download.
        if (info != null && (info.getState() == NetworkInfo.State.CONNECTED)) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.info("c[ " + config2.assetId + "] onConnectivityChange(): Network gained - current status " + engineStatus.getState());

            if (!paused) {
                if ((engineStatus.getState() != 0)) {
                    onCleanup();
                } else {
                    DownloadThread current = activeThread.get();
                    if (current != null) {
                        try {
                            if (info != null && networkMonitor != null && info.getType() != networkMonitor.getType()) {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                                    CnCLogger.Log.info("c[ " + config2.assetId + "] onConnectivityChange(): Network type change causing download restart");
                                current.kill(519, this);
                            }
                        } catch(Exception e){
                            CnCLogger.Log.error("Unhandled exception in downloader connectivity change");
                        }
                    } else {
                        CnCLogger.Log.error("DOWNLOAD status but no download thread");
                    }
                }
            }
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.debug("c[ " + config2.assetId + "] onConnectivityChange(): current connection type is: " + (networkMonitor != null ? networkMonitor.getType() : "unknown"));
        // The tracked network is replaced only after the comparison above, which needs the old
        // value. startTime restarts on every change.
        networkMonitor = info;
        startTime = System.currentTimeMillis();
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.debug("c[ " + config2.assetId + "] onConnectivityChange(): new connection type is: " + (networkMonitor != null ? networkMonitor.getType() : "unknown"));
    }

    @Override
    public void onPowerConnected() {
        // While downloading, a stop is requested on every power connect, whatever the permissions.
        if (engineStatus.getState() != 0 && checkPermissions() == 0) {
            onResume();
        } else if(engineStatus.getState() == 0 && activeThread.get() != null){
            activeThread.get().requestStop();
        }
    }

    @Override
    public void onPowerDisconnected() {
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
		long allowed = fileStore.getBackplaneMdd();
		boolean flag = true;

		if (allowed > 0)
		{
			Cursor c = null;
			long count = 0;

			// The cursor is closed in finally even when getCount throws. If execute itself throws,
			// c stays null and the exception propagates.
			try {
				c =config2.asset.getExpiredAssets().queryAll();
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
							
						DownloadMessage qm = null;

						// Tasks can arrive either as a QueuedMessage or wrapped in a TaskWrapper.
						// Anything else is left in place.
						if ( from instanceof DownloadMessage )
						{
							qm = (DownloadMessage)from;
						}
						else if ( from instanceof UpdateThreadPool.TaskRunnable )
						{
							Runnable task = ((UpdateThreadPool.TaskRunnable)from).getTask();
							
							if ( task instanceof DownloadMessage )
								qm = (DownloadMessage)task;
						}
							
						if ( qm == null )
							return false;
					
						// Get the download message for the asset.
						
						DownloadTask task = qm.data;
						
						// A result of 0 leaves the task untouched, whatever its type.
						int purge = getDownloadContext( DownloadEngine.this ).asset.getQueue2().getAssetState( task.asset.getType() );
						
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
									if ( it.next().equals(qm.getKey()))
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
			
			extras = getConfig( engine );
			downloadRequest = getFileStore( this.engine );
			downloadHeaders = getClientSettings( this.engine );
			connectionInfo = getRegistry( this.engine );
			requestBundle = getExtras( engine );
			eventSink = getDataStore( engine );
			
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
			
			extras = getConfig( engine );
			downloadRequest = getFileStore( this.engine );
			downloadHeaders = getClientSettings( this.engine );
			connectionInfo = getRegistry( this.engine );
			requestBundle = getExtras( engine );
			eventSink = getDataStore( this.engine );
			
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
			return thread.stopRequested;
		}

		public static void finish( DownloadThread thread )
		{
			thread.finish();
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

		public static int downloadSegmentsOf( DownloadThread thread, IEngVSegmentedFile file, SegmentRecord request, int index, AtomicBoolean flag )
		{
			return thread.downloadFragment4( file, request, index, flag );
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

        public final void runSegmentedDownload(IEngVSegmentedFile segmentedFile, int mstatus,
                                               CountDownLatch doneSignal) throws IOException {
            int segmentCount = segmentedFile.getQualityLevel();
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("Segmented asset has segment count of:  "
                                + segmentCount);
                }
            // Only assets where getSegmentCount() is 8 with fewer than 8 segments, or where getTableId() is 10, take
            // this sequential path; every other asset goes to SegmentDownloader, which receives
            // the same latch to count down.
            if ((segmentedFile.getSegmentCount() == 8 && segmentCount < 8) || segmentedFile.getTableId() == 10) {
                segmentedFile.refreshSegments();
                halted = true;
                attemptCount.set(0);
                AtomicBoolean abort = new AtomicBoolean(false);

                SegmentIterator iterator = null;
                try {
                    // This first bit is just to prefetch segment sizes for segments with unknown length
                    try {
                        iterator = segmentedFile.queryPendingSegments(state.context);
                        while (iterator.hasNext()) {
                            ISegment parent = iterator.next();
                            if (parent == null) {
                                break;
                            }
                            if (parent instanceof SegmentRecord) {
                                SegmentRecord record = (SegmentRecord) parent;

                                record.setBitrate(2);
                                prefetchSegmentSize(record, segmentedFile);
                            }
                        }
                    } catch (Exception e) {
                        CnCLogger.Log.warn("Encountered issue while iterating segments in low segment count asset to prefetch sizes: " + e.getMessage());
                    } finally {
                        if (iterator != null) {
                            iterator.close();
                        }
                    }

                    while (true) {
                        SegmentRecord parent = segmentedFile.createSegmentList(CommonUtil.getAppContext());
                        if (parent != null) {
                            int lstatus = 0;

                            // 516 signals a throughput drop; the fragment is retried
                            do {
                                if (lstatus == 516) {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.debug("fragment download returned THROUGHPUT_DROP");
                                    }
                                }
                                lstatus = downloadFragment4(segmentedFile, parent, mstatus, abort);
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                    CnCLogger.Log.debug("fragment download returned  mstatus: " + attemptCount.get() + " fstatus: " + lstatus);
                                }
                                if (this.aborted.get()) {
                                    lstatus = killCode;
                                }
                            } while (lstatus == 516);

                            // From here attemptCount holds the status of the last fragment, not a
                            // count, and the finally block logs it as mstatus.
                            attemptCount.set(lstatus);

                            if (lstatus == 0) {
                                segmentedFile.setSegmentCount(parent.getBandwidth());
                                continue;
                            }
                            // Any nonzero status ends the loop after this fragment, so the
                            // remaining segments are not attempted and the last status stays in
                            // attemptCount.
                            abort.compareAndSet(false, true);
                        }
                        // The stats count is reset whether the loop ended normally or after a
                        // failed fragment.
                        this.stats.count = 0;
                        break;
                    }
                } catch (Exception e) {
                    CnCLogger.Log.error("exception on fragment ", e);
                } finally {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.debug("worker finished with abort " + abort.get() + " mstatus: " + attemptCount.get());
                    }

                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                        CnCLogger.Log.verbose("Signalling complete");
                    }
                    // Counting down in finally releases the waiter on every outcome of the
                    // sequential path, including exceptions thrown while downloading.
                    doneSignal.countDown();
                }
            } else {
                // Larger assets use the batched downloader.
                SegmentDownloader downloader = new SegmentDownloader(segmentedFile, mstatus, doneSignal);
                downloader.startDownload();
            }
        }

        public final void processFragment(IEngVSegmentedFile segmentedFile, SegmentRecord fragment) {
            DownloadEngine.postAddSegmentedFile(engine, segmentedFile, fragment, this);
        }

        public final void logResponseHeaders(String label, Set<Map.Entry<String, List<String>>> headerSet) {
            // The text is built only when this log level is enabled, avoiding the string work
            // otherwise.
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                StringBuilder builder = new StringBuilder();
                builder.append(label);
                builder.append(":\r\n");
                for (Map.Entry<String, List<String>> h : headerSet) {
                    builder.append("\t");
                    builder.append(h.getKey());
                    builder.append(":[\r\n");
                    List<String> list = h.getValue();
                    for (String value : list) {
                        builder.append("\t\t");
                        builder.append(value);
                        builder.append("\r\n");
                    }
                    builder.append("]\r\n");
                }

                CnCLogger.Log.info(builder.toString());
            }
        }

        // apply default headers
        public void setDefaultHeaders(HttpURLConnection connection) {
            // Asking for identity encoding keeps the body uncompressed, so Content-Length
            // describes the bytes actually received.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Connection","Keep-Alive");
        }

        public void applyBundleHeaders(HttpURLConnection connection, Bundle bundle) {
            // A null bundle adds no headers.
            if (bundle != null) {
                // Apply any headers.
                Set<String> keys = bundle.keySet();
                for (String k : keys) {
                    setHeader(connection, k, bundle.getString(k));
                }
            }
        }

        public void setHeader(HttpURLConnection connection, String key, String value) {
            connection.setRequestProperty(key, value);
        }

        public void setPaused(boolean paused) {
            this.cancelling = paused;
        }

        public final boolean validateMimeType(SegmentRecord record, IEngVAsset asset, String fstatus) {
            // Raw records and a missing content type skip the check entirely.
            if (record.isReady()) {
                return true;
            } else if (TextUtils.isEmpty(fstatus)) {
                return true;
            }

            int assetType = record.getState();
            int fileType = -1; // Start invalid
            if (asset instanceof IEngVSegmentedFile) {
                fileType = ((IEngVSegmentedFile) asset).getSegmentCount();
            }

            ArrayList<String> cloudMimeExceptions = new ArrayList<String>();
            boolean valid;

            // Locale.US keeps lowercasing independent of the device locale, so the fixed lowercase
            // MIME strings below always match.
            String lc = fstatus.toLowerCase(Locale.US); // lowercase to catch any potential rogue server config

            // Generic binary types are accepted for every segment type.
            if (lc.contains("application/binary") ||
                    lc.contains("binary/octet-stream") ||
                    lc.contains("application/octet-stream")) {
                valid = true;
            } else {
                // The exception list gathers each type this record was checked against, for the
                // settings lookup and the warning text.
                cloudMimeExceptions.add("application/binary");
                cloudMimeExceptions.add("binary/octet-stream");
                cloudMimeExceptions.add("application/octet-stream");
                switch (assetType) {
                    case 2:
                    case 3:
                        valid = lc.contains("audio/") ||
                                lc.contains("video/") ||
                                lc.contains("text/vtt") ||
                                lc.contains("application/ttml+xml");
                        // Fall back to any additional allowed types from the settings
                        if (!valid) {
                            cloudMimeExceptions.add("audio/");
                            cloudMimeExceptions.add("video/");
                            cloudMimeExceptions.add("text/vtt");
                            cloudMimeExceptions.add("application/ttml+xml");
                            // The settings fallback is used only when the asset is an
                            // IEngVSegmentedFile; otherwise the record stays invalid.
                            if (fileType != -1) {
                                valid = downloadHeaders.getMimeTypeSettings().isMimeSupported(fileType, assetType, fstatus, cloudMimeExceptions);
                            }
                        }
                        break;
                    case 4:
                    case 5: {
                        valid = MimeTypeUtil.isTextMimeSupported(fstatus, cloudMimeExceptions);
                        // If it doesn't pass this check, we check against any additional allowed types from the settings
                        if (!valid && fileType != -1) {
                            valid = downloadHeaders.getMimeTypeSettings().isMimeSupported(fileType, assetType, fstatus, cloudMimeExceptions);
                        }
                        break;
                    }
                    // Segment types other than 2 to 5 are never checked.
                    default:
                        valid = true;
                        break;
                }
            }

            if (!valid) {
                boolean accepted = true;
                if (!lc.contains("text/html") && !lc.contains("text/xml")) {
                    // Other mismatches are accepted, but a warning event is sent once
                    if (this.flagAtomic.compareAndSet(false, true)) {
                        String bearer = CommonUtil.NetworkUtil.isOnCellular(state.context) ? "cellular" : "wifi";
                        IEngVEvent event = EventFactory.createTaggedEvent("download_warning", asset.getAssetId(), asset.getUniqueKey(), bearer);
                        event.setTimestamp((long) asset.getCurrentSize());
                        event.setEventId(VirtuosoEvent.describeInvalidMime(record.getUrl(), fstatus, cloudMimeExceptions));
                        this.eventSink.buildUri(event);
                    }
                } else {
                    // HTML or XML content is rejected
                    accepted = false;
                }

                if (!accepted) {
                    // get warning message to save for later
                    synchronized (this.assetPath) {
                        // Only the first rejection message is kept.
                        if (this.assetPath.isEmpty()) {
                            this.assetPath = VirtuosoEvent.describeInvalidMime(record.getUrl(), fstatus, cloudMimeExceptions);
                        }
                    }
                }

                CnCLogger.Log.error("[parent: "+record.getCodecs()+", id: "+record.getSequence()+"] Returning MIME-MISMATCH for " +
                        "fragment of type " + FileSegmentTypes.segmentTypeName(record.getState()) + " " +
                        "with " + fstatus);
                // After this, false is returned only for HTML or XML content; other mismatches
                // pass.
                valid = accepted;
            }

            return valid;
        }

        /**
         * Uses action 1, so a reason of 0 maps to 18 rather than 15, 16 or 17.
         */
        public final int defaultKillCode(int i) {
            return toKillCode(i, 1);
        }

        /**
         * After this, engine, asset, connectivity and connectionInfo are null, so any method that
         * uses them must not run later on this thread.
         */
        public void clearReferences() {
            this.engine = null;
            this.asset = null;
            this.connectivity = null;
            this.connectionInfo = null;
        }

        public final void handleKillCodes(int fstatus, DownloadEngine engine) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("c[ " + state.assetId + "] ++ handleKillCodes");
            }

            // Returning early here leaves killCodes untouched, so they are still pending on the
            // next call.
            if (state.paused || fstatus == 517) {
                return;
            }

            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.info("c[ " + state.assetId + "] handleKillCodes:  size -> " + killCodes.size());
            }

            // A code matching the current status is dropped from the head of the list, except when
            // the list holds only a single 0 and the status is also 0, which keeps the completion
            // code so it is still handled below.
            if (!killCodes.isEmpty() && killCodes.get(0) == fstatus) {
                // Keep a lone completion code in place; otherwise drop the top of the stack.
                if (!(killCodes.size() == 1 && fstatus == 0
                        && killCodes.get(0) == 0)) {
                    killCodes.remove(0);
                }
            }

            // Codes run in list order. Only 0, 2, 15, 16, 17, 18, 515 and 519 are handled; any
            // other code throws before killCodes is cleared.
            for (int status : killCodes) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.info("c[ " + state.assetId + "] handlecode:  " + status);
                }

                switch (status) {
                case 0:
                    if (engine.isPaused()) {
                        engine.setWifiOnly(false);
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                            CnCLogger.Log.info("c[ " + state.assetId + "] requesting resume");
                        }
                    } else {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                            CnCLogger.Log.info("c[ " + state.assetId + "] kill code on complete, do nothing");
                        }
                    }

                    break;
                case 2:
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.info("c[ " + state.assetId + "] setting paused state");
                    }

                    engine.setStatus(2);
                    break;
                case 18:
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.info("c[ " + state.assetId + "] setting paused state");
                    }
                    engine.setStatus(6);
                    break;
                case 16:
                case 17:
                case 515:
                    // Nothing is reported when the asset is no longer in the manager.
                    if (state.asset.get(this.asset.getType()) != null) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                            CnCLogger.Log.info("c[ " + state.assetId + "] download thread completed remove requested");
                        }
                        Bundle failureData = new Bundle();
                        if (status == 17) {
                            // For 17 the asset is updated and saved before the failure update goes
                            // out, so listeners see the stored state.
                            this.asset.setPaused(false);
                            this.asset.setStatus2(11);
                            Bundle revokeData = new Bundle();
                            // Persist the file update to the store.
                            revokeData.putParcelable("virtuoso_file", this.asset);
                            this.downloadStore.saveFileState(engine, revokeData, true);
                        }
                        failureData.putParcelable("virtuoso_file", this.asset);
                        // 515 is reported as failure reason 16, with an extra flag marking the
                        // removal as remote.
                        failureData.putInt("failure_reason", status == 515 ? 16 : status);
                        if (status == 515) {
                            failureData.putBoolean("INTERNAL_FILE_REMOVED_REMOTE", true);
                        }
                        this.downloadStore.downloadUpdate(engine, 16, failureData);
                   } else {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                            CnCLogger.Log.info("c[ " + state.assetId + "] download thread completed remove requested - file not found");
                        }
                    }

                    break;
                case 15:
                case 519:
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.info("c[ " + state.assetId + "] do nothing");
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Invalid kill code " + status);
                }
            }

            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("c[ " + state.assetId + "] handleKillCodes clear");
            }

            killCodes.clear();
        }

        public final synchronized void reportDataUsage(int usage, boolean report) {
            // Usage accumulates between flushes; calls of 100 and 250 within the window send 350
            // on the next flush.
            this.state.errorCount += usage;

            // toSeconds truncates, so 30.9 s reads as 30 and is not over the limit; a flush needs
            // at least 31 s since lastUpdate unless report is true. nanoTime is monotonic, so
            // clock changes do not affect the interval.
            long delayedTime = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - this.state.lastUpdate);
            if (delayedTime > 30L || report) {
                this.state.lastUpdate = System.nanoTime();
                final int actualUsage = this.state.errorCount;

                // The total is cleared before the listener check, so usage gathered while no
                // listener is set is dropped rather than kept.
                this.state.errorCount = 0;

                final DownloadListener listener = this.state.flags;
                if (listener == null) {
                    CnCLogger.Log.warn("Cannot send a quota update, observer removed!");
                    return;
                }
                // The listener is called on a new thread so this synchronized method does not wait
                // on it; actualUsage fixes the amount sent.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle usageData = new Bundle();
                        usageData.putInt("bearer", 2);
                        usageData.putInt("bearer_action", 1);
                        usageData.putInt("bearer_data_usage", actualUsage);
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.debug("Sending cell quota update: " + actualUsage);
                        }
                        listener.quotaUpdate(DownloadThread.engineOf(DownloadThread.this), usageData);
                    }
                });
                t.start();
            }
        }

        public final void prefetchSegmentSize(SegmentRecord record, IEngVSegmentedFile file) {
            // Skipped when the size is already known or the record is raw, so only unknown sizes
            // cost a HEAD request.
            if (record.getStartTime() > 0.0 || record.isReady()) {
                return;
            }

            HttpURLConnection connection = null;
            try {
                String streamUrl = prepareUrl(record, file);
                URL sourceUrl = new URL(streamUrl);

                connection = openConnection(sourceUrl);
                // Headers are applied from extras, then the asset, then the record;
                // setRequestProperty replaces an earlier value for the same key, so record headers
                // win.
                applyRequestBundle(connection, extras);
                applyRequestBundle(connection, this.asset.getExtras());
                applyRequestBundle(connection, record.getExtras());

                connection.setRequestMethod("HEAD");

                connection.connect();
                int fState = connection.getResponseCode();
                // Only a 2xx response sets the size and queues the segment update; other statuses
                // leave the record unchanged.
                if (200 <= fState && fState < 300) {
                    long length = getContentLength(connection, true);
                    record.setEndTime(length);

                    engine.queueSegmentUpdate((IEngVSegmentedFile) this.asset, record, this);
                }
            } catch (Exception e) {
                CnCLogger.Log.warn("Encountered issue while trying to prefetch size on low segment count asset: " + e.getMessage());
            } finally {
                // The connection is released on every path, including failures, which are only
                // logged.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        public final void applyRequestBundle(HttpURLConnection connection, Bundle bundle) {
            applyBundleHeaders(connection, bundle);
        }

        public final void sendCompleteEvent(int i) {
            // When events are disabled, no completion event is built.
            if (!this.eventsEnabled) {
                return;
            }
            String bearer = CommonUtil.NetworkUtil.isOnCellular(state.context) ? "cellular" : "wifi";
            IEngVEvent event = EventFactory.createTaggedEvent("download_complete", this.asset.getAssetId(),
                    this.asset.getUniqueKey(), bearer);
            event.setTimestamp((long) this.asset.getCurrentSize());
            // asset_duration is added only for segmented assets.
            if (this.asset instanceof ISegmentedAsset) {
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("asset_duration", "" + ((ISegmentedAsset) this.asset).getLastModified());
                event.setParameters(parameters);
            }
            this.eventSink.buildUri(event);
        }

        public boolean isAborted() {
            // Reports state.paused, the same flag that makes handleKillCodes return early;
            // setPaused does not change it.
            return this.state.paused;
        }

        public CountDownLatch getCompletionLatch() {
            return doneLatch;
        }

        // Sets the asset's status and notifies.
        public final void updateFileState(int errorCode) {
            this.asset.setStatus2(errorCode);
            notifyStarted();
        }

        // Maps a failure reason and the requested action to a kill code.
        public final int toKillCode(int i, int flags) {
            switch (i) {
                case 0:
                    if (flags == 2) {
                        return 15;
                    }
                    if (flags == 3) {
                        return 16;
                    }
                    if (flags == 4) {
                        return 17;
                    }
                    break;
                case 1:
                    return 1;
                case 2:
                    return 3;
                case 3:
                    return 4;
                case 4:
                    return 5;
                case 5:
                    return 2;
                case 6:
                    break;
                case 7:
                    return 7;
                case 8:
                    return 19;
                default:
                    return 14;
            }
            return 18;
        }

        public void requestStop() {
            this.stopRequested = true;
        }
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
                progressBefore = asset.getCurrentSize();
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
                    CommonUtil.NetworkUtil.logNetworkState(state.context);
                    networkFailureCount++;
                    double progressAfter = asset.getCurrentSize();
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
                    bw.refresh();
                    // A sampled rate below 8192 on a running monitor ends with 5 and no file
                    // check.
                    if (bw.isMounted() && (bw.getFreeSpace() < 8192.0))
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
                            File temp = new File(((IEngVFile) asset).getFilePath());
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
                                bw.refresh();
                                if (bw.getFreeSpace() < 8192.0)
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
                        double newProgress = asset.getCurrentSize();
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
                    double newProgress = asset.getCurrentSize();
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
                return toKillCode(failureCode, failCount);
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
                return defaultKillCode(condition);
            }
            if (eventsEnabled)
            {
                ((UpdateThreadPool) engine.downloader).resume();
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
                if (asset.getTableId() == 1 || asset.getTableId() == 9)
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
                else if (asset.getTableId() == 4 || asset.getTableId() == 10)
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
                    Log.error("c[ " + state.assetId + "] downloadItem invalid contentType[" + asset.getTableId() + "]");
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
                File outFile = new File(item.getFilePath());
                completeFile = outFile;
                URL url = new URL(fixUrl(item.getLocalPath()));
                connection = openConnection(url);
                applyRequestBundle(connection, extras);
                applyRequestBundle(connection, item.getExtras());
                startingSize = CommonUtil.FileUtil.getFileSize(outFile);
                // A file whose size equals asset.getExpectedSize() is taken as finished. No
                // request is sent, stats.bytes ends as 0 and 0 is returned.
                if (startingSize > 0 && startingSize == asset.getExpectedSize()) {
                    if (logger.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        logger.info("c[ " + state.assetId + "] File already full downloaded: " + outFile.getName());
                    }
                } else {
                    if (startingSize > 0) {
                        asset.setCurrentSize(startingSize);
                        // Resumes after the bytes already on disk: a 1,000,000-byte partial file
                        // sends "bytes=1000000-".
                        String header = "bytes=" + outFile.length() + "-";
                        setHeader(connection, "Range", header);
                    }
                    if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        logResponseHeaders("Request Properties", connection.getRequestProperties().entrySet());
                    }
                    // Starts as 403 so that an SSLProtocolException during connect falls through
                    // to the non-2xx branch and returns 6.
                    int responseCode = 403;
                    try {
                        connection.connect();
                        logResponseHeaders("[file: " + item.getType() + "] Response Properties", connection.getHeaderFields().entrySet());
                        responseCode = connection.getResponseCode();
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
                                    item.setCurrentSize(0);
                                    item.setExpectedSize(-1);
                                    item.setContentLength(-1);
                                }
                            } else {
                                item.setCurrentSize(0);
                                item.setExpectedSize(-1);
                                item.setContentLength(-1);
                            }
                            return 513;
                        }
                        return 6;
                    } else {

                        contentType = connection.getContentType();

                        // A content type set on the item must match the response.
                        String itemContent = item.getDescription();
                        if (TextUtils.isEmpty(itemContent) || itemContent.equalsIgnoreCase(contentType)) {
                            String name = item.getFilePath();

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
                                    // a plain extension only: text after the dot with a '/' is no extension
                                    if (lastIdx >= 0 && name.indexOf('/', lastIdx) < 0) {
                                        extension = name.substring(lastIdx);
                                    }

                                    if (!TextUtils.isEmpty(extension)) {
                                        item.setFilePath(item.getFilePath() + extension);
                                        File renamedFile = new File(item.getFilePath());
                                        // A partial file is renamed so a resume keeps its bytes.
                                        // An empty one needs no rename, and either way the stream
                                        // goes to the new name.
                                        if (outFile.length() > 0) {
                                            outFile.renameTo(renamedFile);
                                        }
                                        completeFile = renamedFile;
                                    }
                                }
                            }

                            double responseSize = getContentLength(connection, false);

                            boolean bad = false;

                            // A negative duration means the item has no expected size yet, so the
                            // reported size is taken and saved, except for items with table id 9.
                            // Otherwise a reported size that differs from the duration forces a
                            // restart.
                            if (CommonUtil.DoubleUtil.isLess(item.getContentLength(), 0)) {
                                item.setContentLength(responseSize);
                                if (item.getTableId() != 9) {
                                    state.asset.getQueue2().updateFromDownloader(item, true);
                                }
                            } else if (!CommonUtil.DoubleUtil.almostEqual(item.getContentLength(), responseSize)) {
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
                            if (!bad && asset.getExpectedSize() > -1) {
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
                                if (!CommonUtil.DoubleUtil.almostEqual(asset.getExpectedSize(), responseSize)) {
                                    if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        logger.debug("downloadItem: Resetting download and deleting file on stored expected size not matching reported size");
                                    }
                                    bad = true;
                                }
                            } else if (!bad) {
                                asset.setExpectedSize(responseSize);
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

                                item.setCurrentSize(0);
                                return 10;
                            }
                            inputStream = connection.getInputStream();
                            int status = downloadStream(inputStream, item, completeFile, asset.getExpectedSize(), bufferSize, shouldAbort);
                            if (logger.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                                logger.info("c[ " + state.assetId + "] DownloadItem: finished url -> " + asset.getLocalPath() + ", Expected size -> " + asset.getExpectedSize() + ", Size -> " + completeFile.length() + ", Status -> " + status);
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

            final int incoming = frag.getIndex();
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
                        return defaultKillCode(rts);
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
                        double bytes = frag.getPresentationTime();
                        if (bad) {
                            CnCLogger.Log.warn("downloadFrag(): Network failure -- trying again for fragment: " + frag.getByteRange());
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
                            CommonUtil.NetworkUtil.logNetworkState(state.context);
                            double bytesRead = frag.getPresentationTime() - bytes;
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
                            if (storage.isMounted() && storage.getFreeSpace() < 8192.0) {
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
                                        if (storage.getFreeSpace() < 8192.0) {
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
                            double bytesRead = frag.getPresentationTime() - bytes;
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
            if (frag.getIndex() == 5 && frag.getPresentationTime() <= 0) {
                frag.setUrl(null);
            }

            if (status == 0) {
                // A wrong size is only logged; the fragment is still queued as complete.
                boolean result = checkContentSize(engine, frag);
                if (!result) {
                    CnCLogger.Log.warn("Fragment marked complete wrong size");
                }
                postSegmentComplete(engine, root, frag, this);
            } else {
                engine.queueSegmentUpdate(root, frag, this);
            }
            return status;
        }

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
                CnCLogger.Log.info("c[ " + this.state.assetId + "] downloadFragment(HLS): [parent: " + download.getCodecs() + ", id: " + download.getSequence() + "] " + "url -> " + url);
            // The local path comes from getUrl(), while the network address is the prepared url.
            // The file is opened in append mode so existing bytes survive for the Range resume
            // below.
            java.io.File f = new File(download.getUrl());
            // Create the file if missing and wait until no other writer holds a lock on it.
            FileOutputStream fos = new FileOutputStream(f, true);
            fos.getChannel().lock().release();
            fos.close();
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.info("c[ " + this.state.assetId + "] downloadFragment(HLS): [parent: " + download.getCodecs() + ", id: " + download.getSequence() + "] " + "path -> " + f.getAbsolutePath());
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
                CnCLogger.Log.verbose("c[ " + this.state.assetId + "] [parent: " + download.getCodecs() + ", id: " + download.getSequence() + "] " + "current length of file: " + fileSize);
            if (fileSize > 0L) {
                // A file already at its expected size returns 0 without touching the network. The
                // exception is events enabled with a complete record, where the rest is requested
                // from the current length.
                if (fileSize == download.getStartTime()) {
                    if (this.eventsEnabled && download.isComplete()) {
                        download.setDuration(fileSize);
                        // Open-ended range from the current length, for example 4096 bytes on disk
                        // gives "bytes=4096-".
                        String rg = "bytes=" + f.length() + "-";
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            CnCLogger.Log.debug("c[ " + this.state.assetId + "] previous fastplay [parent: " + download.getCodecs() + ", id: " + download.getSequence() + "] requesting range: " + rg);
                        setHeader(conn, "Range", rg);
                    } else {
                        CnCLogger.Log.warn("c[ " + this.state.assetId + "] File [parent: " + download.getCodecs() + ", id: " + download.getSequence() + "] " + "already full downloaded: " + f.getName());
                        download.setDuration(fileSize);
                        return 0;
                    }
                } else if (download.isInitSegment()) {
                    boolean deleted = f.delete();
                    CnCLogger.Log.warn("[parent: " + download.getCodecs() + ", id: " + download.getSequence() + "] partial encrypted file was deleted: " + deleted);
                    download.setDuration(0.0D);
                    download.setStartTime(-1.0D);
                    download.setEndTime(-1.0D);
                    fileSize = 0L;
                } else {
                    download.setDuration(fileSize);
                    String rg = "bytes=" + f.length() + "-";
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.debug("c[ " + this.state.assetId + "] [parent: " + download.getCodecs() + ", id: " + download.getSequence() + "] " + "requesting range: " + rg);
                    setHeader(conn, "Range", rg);
                }
            } else if (!this.eventsEnabled && download.isLive()) {
                // HTTP range ends are inclusive, so "bytes=0-1000" asks for 1001 bytes. The cast
                // drops any fraction of the expected size.
                String rg = "bytes=0-" + (long) download.getStartTime();
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.debug("c[ " + this.state.assetId + "] Fastplay [parent: " + download.getCodecs() + ", id: " + download.getSequence() + "] requesting range: " + rg);
                setHeader(conn, "Range", rg);
            } else {
                CnCLogger.Log.info("c[ " + this.state.assetId + "] [parent: " + download.getCodecs() + ", id: " + download.getSequence() + "] " + "no range request");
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
                    logResponseHeaders("[parent: " + download.getCodecs() + ", id: " + download.getSequence() + "] Response Properties", conn.getHeaderFields().entrySet());
                    httpCode = conn.getResponseCode();
                } catch (SSLProtocolException e) {
                    httpCode = 403;
                }
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                    CnCLogger.Log.info("[parent: " + download.getCodecs() + ", id: " + download.getSequence() + "] Http response for download: " + httpCode);
                download.setRetryCount(httpCode);
                // Every 5xx returns 6 and leaves any partial file in place for a later resume.
                if (httpCode >= 500) {
                    CnCLogger.Log.warn("c[ " + this.state.assetId + "] [parent: " + download.getCodecs() + ", id: " + download.getSequence() + "] " + "HTTP Server error: " + Integer.toString(httpCode));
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
                        CnCLogger.Log.verbose("c[ " + this.state.assetId + "] [parent: " + download.getCodecs() + ", id: " + download.getSequence() + "] " + "Getting size for testing or setting  " + "current length of file: " + CommonUtil.FileUtil.getFileSize(f) + " file report: " + f.length());
                    boolean done = false;
                    if (download.isInitSegment())
                        download.setEndTime(-1.0D);
                    double reportedSize2 = getContentLength(conn, false);
                    // An expected size above -1 means it is known. Otherwise the reported size
                    // becomes the end time and an update is queued.
                    double blockedReason = download.getStartTime();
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
                            CnCLogger.Log.warn("[parent: " + download.getCodecs() + ", id: " + download.getSequence() + "] On error BLOCKED_ERROR_SIZE reported: " + (long) reportedSize2 + " , expected: " + (long) blockedReason);
                            return 10;
                        }
                    } else {
                        download.setEndTime(reportedSize2);
                        done = true;
                    }
                    if (CommonUtil.DoubleUtil.isLess(download.getDuration(), 0.0D) || CommonUtil.DoubleUtil.almostEqual(download.getDuration(), 0.0D)) {
                        if (!this.eventsEnabled && download.isLive()) {
                            if (CommonUtil.DoubleUtil.isLess(reportedSize2, download.getStartTime())) {
                                download.setStartTime(reportedSize2);
                            } else {
                                download.setStartTime(download.getStartTime());
                            }
                        } else {
                            download.setStartTime(reportedSize2);
                        }
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                            CnCLogger.Log.info("[parent: " + download.getCodecs() + ", id: " + download.getSequence() + "] " + "Setting content length: contentLength = " + download.getDuration());
                        done = true;
                    }
                    // Queued before the body is read, so the new sizes are handed over even if the
                    // transfer then fails or throws.
                    if (done)
                        this.engine.queueSegmentUpdate((IEngVSegmentedFile) this.asset, download, this);
                    istream = conn.getInputStream();
                    httpCode = downloadFile(istream, download, f, download.getStartTime(), bytesToRead, true, stop2);
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.info("c[ " + this.state.assetId + "] [parent: " + download.getCodecs() + ", id: " + download.getSequence() + "] " + "DownloadFragment: finished url -> " + url + ", " + "Expected size -> " + download.getStartTime() + ", " + "Size -> " + f.length());
                    // Only bytes added by this request are counted. With 4096 bytes before and
                    // 10240 after, 6144 is added. fileSize must be zeroed whenever the file is
                    // deleted, or the count comes out short.
                    this.stats.addBytes(f.length() - fileSize);
                    return httpCode;
                }
                CnCLogger.Log.warn("c[ " + this.state.assetId + "] [parent: " + download.getCodecs() + ", id: " + download.getSequence() + "] " + "HTTP other error: " + httpCode);
                if (httpCode == 416) {
                    // The requested range was rejected: check whether the local file already holds the whole fragment.
                    boolean segmentDone = false;
                    if (f.exists()) {
                        long expectedSize = (long) download.getStartTime();
                        long contentLength = (long) download.getDuration();
                        long headReportedSize = getContentLength(conn, false);
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            CnCLogger.Log.debug("c[ " + this.state.assetId + "] [parent: " + download.getCodecs() + ", id: " + download.getSequence() + "] " + "On error 416  current length of file: " + CommonUtil.FileUtil.getFileSize(f) + " file report: " + f.length());
                        CnCLogger.Log.warn("[parent: " + download.getCodecs() + ", id: " + download.getSequence() + "] " + "On error 416 reported[" + headReportedSize + "] expected[" + expectedSize + "] content[" + contentLength + "]");
                        // A 416 with no length triggers a HEAD request with the same three header
                        // bundles. Any failure there is swallowed, leaving headReportedSize at 0,
                        // and conn2 is always disconnected.
                        if (headReportedSize == 0L) {
                            CnCLogger.Log.warn("[parent: " + download.getCodecs() + ", id: " + download.getSequence() + "] " + "On error 416 no length reported from server trying head");
                            HttpURLConnection conn2 = null;
                            try {
                                conn2 = openConnection(new URL(url));
                                conn2.setRequestMethod("HEAD");
                                applyRequestBundle(conn2, this.extras);
                                applyRequestBundle(conn2, this.asset.getExtras());
                                applyRequestBundle(conn2, download.getExtras());
                                logResponseHeaders("HEAD Request Properties", conn2.getRequestProperties().entrySet());
                                conn2.connect();
                                logResponseHeaders("[parent: " + download.getCodecs() + ", id: " + download.getSequence() + "] HEAD Response Properties", conn2.getHeaderFields().entrySet());
                                headReportedSize = getContentLength(conn2, true);
                                CnCLogger.Log.warn("[parent: " + download.getCodecs() + ", id: " + download.getSequence() + "] " + "On error 416 head reported[" + headReportedSize + "]");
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
                                    CnCLogger.Log.warn("[parent: " + download.getCodecs() + ", id: " + download.getSequence() + "] " + "416 expected not set updating to " + headReportedSize);
                                    segmentDone = true;
                                    double reported = headReportedSize;
                                    download.setEndTime(reported);
                                    download.setDuration(reported);
                                    download.setStartTime(reported);
                                } else {
                                    CnCLogger.Log.warn("[parent: " + download.getCodecs() + ", id: " + download.getSequence() + "] " + "416 expected already set " + expectedSize);
                                }
                        } else {
                            CnCLogger.Log.warn("[parent: " + download.getCodecs() + ", id: " + download.getSequence() + "] " + "On error 416 no length reported from server");
                        }
                        // Any 416 not confirmed as complete deletes the file, resets progress and
                        // returns 513. If the file did not exist, 513 is returned with nothing
                        // reset.
                        if (!segmentDone) {
                            boolean deleted = f.delete();
                            CnCLogger.Log.warn("[parent: " + download.getCodecs() + ", id: " + download.getSequence() + "] " + "On error 416 file deletion was " + deleted);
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
            return downloadFile(istream, indicator, targetFile, expectedSize, bytesToRead, false, stop2);
        }

        /**
         * Created on first use and cached for this thread. If loading fails, the platform default
         * is cached instead, so later calls never retry the custom factory.
         */
        public final SSLSocketFactory getSslSocketFactory() {
            if (this.sslSocketFactory == null) {
                SocketFactory factory;
                try {
                    factory = this.security.getSocketFactory();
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
        public String identifier;
        public boolean started;
        public volatile boolean running = false;
        public boolean allowPartial;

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
            SegmentRecord segment;
            if (segmented) {
                segment = (SegmentRecord) target;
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
                    if (aborted.get() || abort.get()) {
                        return 519;
                    }
                    output = new FileOutputStream(file, true);
                } catch (InterruptedException e1) {
                    CnCLogger.Log.error("file not found: " + file.getName() + " " + e1.getMessage());
                    return 8;
                }
            }
            InputStream bufferedInput = new BufferedInputStream(input, DownloadSpec.getDefault().getInputBufferSize());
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
                try {
                    keyBytes = new byte[(int) expectedSize];
                } catch (RuntimeException e) {
                    output.close();
                    throw e;
                }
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
                if (segmentedAsset.getSegmentCount() == 8
                        && segmentedAsset.getQualityLevel() < DownloadConfig.getSegmentThreshold(state.observerHolder)) {
                    // Progress step for a short segmented asset of content type 8 is per segment.
                    // With a 400,000-byte segment and a percent of 5, the step is 4,000 * 5 =
                    // 20,000 bytes.
                    progressThreshold = (long) (expectedSize * 0.01) * DownloadConfig.getProgressPercent(state.observerHolder);
                } else {
                    // For other segmented assets the step is 0.5% of the whole asset per percent
                    // unit. With a 200,000,000-byte asset and a percent of 2, the step is 2 *
                    // 1,000,000 = 2,000,000 bytes.
                    progressThreshold = DownloadConfig.getProgressPercent(state.observerHolder)
                            * (long) (segmentedAsset.getExpectedSize() * 0.005);
                }
            } else {
                // With a 10,000,000-byte file and a percent of 5, progress is pushed every 5 *
                // 100,000 = 500,000 bytes. Below 100 expected bytes the cast gives 0, so every
                // read reports.
                progressThreshold = DownloadConfig.getProgressPercent(state.observerHolder) * (long) (expectedSize * 0.01);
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
                segment.setDuration(totalBytes);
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
                    if (aborted.get()) {
                        this.control.reset();
                        return killCode;
                    }
                    int bufferSize;
                    if (keyFile) {
                        bufferSize = 4096;
                    } else {
                        bufferSize = DownloadSpec.getDefault().getInputBufferSize();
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
                        if (!requestBundle.getBoolean("enable_download_cell", true)) {
                            return 1;
                        }
                        // If the full cell reservation fails, whatever cell allowance remains is
                        // reserved instead and the read shrinks to it. Key files never take a
                        // partial amount.
                        if (!DownloadEngine.checkState(engine, nextExpected)) {
                            int remainingCell = (int) DownloadEngine.readAvailableSpace(engine);
                            if (remainingCell > 0 && !keyFile && DownloadEngine.checkState(engine, remainingCell)) {
                                if (remainingCell < nextExpected) {
                                    nextExpected = remainingCell;
                                }
                            } else {
                                remainingCell = 0;
                            }
                            if (remainingCell <= 0) {
                                CnCLogger logger = CnCLogger.Log;
                                if (logger.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                                    logger.info("c[ " + state.assetId + "] "
                                            + String.format(Locale.US,
                                            "Aborting blocked cell  Allowed Cell: %1$,.2f Current Usage: %2$,.2f",
                                            state.allowedCell, state.maxRate)
                                            + " next expected:" + nextExpected);
                                }
                                return 1;
                            }
                        }
                    } else if (networkType == 1) {
                        if (!requestBundle.getBoolean("enable_download_wifi", true)) {
                            return defaultKillCode(7);
                        }
                    }
                    int allowedBytes;
                    // On a failed storage reservation the same amount is released, then the
                    // currently available storage, capped at nextExpected, is reserved instead.
                    if (!engine.checkStorageAvailable(nextExpected)) {
                        if (!keyFile) {
                            DownloadEngine.applyPausedState(engine, nextExpected);
                            // A segment waits at most once for reserve completion in this call,
                            // and only if that wait reports true.
                            if (segmented && !awaitedReserve) {
                                if (engine.waitForFlush()) {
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
                                if (!engine.checkStorageAvailable(allowedBytes)) {
                                    DownloadEngine.applyPausedState(engine, allowedBytes);
                                }
                            }
                            CnCLogger logger = CnCLogger.Log;
                            if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                Locale locale = Locale.US;
                                logger.debug("Storage reported not okay - {\"storage_data\":{\"allowed_storage\" : "
                                        + String.format(locale, "%1$,.2f", Double.valueOf(state.speedEstimate))
                                        + ", \"allowed_cell\" : "
                                        + String.format(locale, "%1$,.2f", state.allowedCell)
                                        + ", \"current_storage\" : "
                                        + String.format(locale, "%1$,.2f", Double.valueOf(state.peakSpeed))
                                        + ", \"current_cell\" : "
                                        + String.format(locale, "%1$,.2f", Double.valueOf(state.maxRate))
                                        + "}, \"storage_increase_calc_data\" : { \"buffer_size\" : "
                                        + bufferSize + ", \"expected_size\" : "
                                        + String.format(locale, "%1$,.2f", Double.valueOf(expectedSize))
                                        + ", \"total_bytes\" : " + totalBytes
                                        + ", \"next_expected_storage\" : " + nextExpected + " } }");
                            }
                            // With no storage left, the pending cell reservation is returned and
                            // the size reached so far is saved before returning 5.
                            if (allowedBytes <= 0) {
                                DownloadEngine.applyRemoteState(engine, nextExpected);
                                if (!notSegmented) {
                                    segment.setDuration(currentBytes);
                                } else {
                                    this.asset.setCurrentSize(currentBytes);
                                }
                                return 5;
                            }
                            // Cell allowance for the bytes that storage could not cover is handed
                            // back.
                            if (allowedBytes < nextExpected) {
                                DownloadEngine.applyRemoteState(engine, nextExpected - allowedBytes);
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
                        bufferSize = DownloadSpec.getDefault().getInputBufferSize();
                        engine.checkStorageAvailable(bufferSize);
                        DownloadEngine.checkState(engine, bufferSize);
                    }
                    long currentThroughput = (long) state.downloadMeter.resetDefaults();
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
                        DownloadEngine.applyPausedState(engine, bufferSize);
                        return 516;
                    }
                    byte[] buffer = new byte[bufferSize];
                    int read = bufferedInput.read(buffer);
                    // Both outcomes give back this buffer's storage and cell reservations. Only -1
                    // is a normal end; a 0-byte read is treated as corruption.
                    if (read <= 0) {
                        DownloadEngine.applyPausedState(engine, bufferSize);
                        DownloadEngine.applyRemoteState(engine, bufferSize);
                        if (read < 0) {
                            CnCLogger logger = CnCLogger.Log;
                            if (logger.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                                logger.info("c[ " + state.assetId + "] reached EOF");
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
                                output.write(CryptoHelper.encryptWithSeed(CryptoHelper.loadKeyMaterial(connectionInfo), keyBuffer));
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
                        DownloadEngine.applyState(engine, read);
                        DownloadEngine.applyRemoteState(engine, unusedBytes);
                    }
                    DownloadEngine.applyStatus(engine, read);
                    if (read != bufferSize) {
                        DownloadEngine.applyPausedState(engine, unusedBytes);
                    }
                    state.stallTimer.addBytes(readBytes);
                    state.downloadMeter.addBytes(readBytes);
                    state.uploadMeter.addBytes(readBytes);
                    long throughput = (long) state.downloadMeter.resetDefaults();
                    // Casting an infinite rate to long gives Long.MAX_VALUE; such readings are
                    // never taken as the peak.
                    if (throughput < Long.MAX_VALUE && maxThroughput < throughput) {
                        maxThroughput = throughput;
                    }
                    if (unreportedBytes >= reportThreshold) {
                        // Only cellular bytes are reported; the counter is reset on every network
                        // type.
                        if (networkType == 0) {
                            reportDataUsage(unreportedBytes, false);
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
                            segment.setDuration((double) totalBytes);
                            if (!aborted.get()) {
                                processFragment((IEngVSegmentedFile) this.asset, segment);
                            }
                        }
                        bytesSinceProgress = 0;
                    } else if (DownloadConfig.getMinUpdateInterval(state.observerHolder) < Long.MAX_VALUE) {
                        if (isRateLimitReady()) {
                            double current = totalBytes;
                            if (notSegmented) {
                                updateProgress(current);
                            } else {
                                segment.setDuration(current);
                                if (!aborted.get()) {
                                    processFragment((IEngVSegmentedFile) this.asset, segment);
                                }
                            }
                        }
                    }
                    if (bytesSinceStopCheck >= stopCheckInterval) {
                        if (this.control.isActive()) {
                            DownloadFlags request = this.control;
                            int code = request.retries;
                            int reason = request.count;
                            CnCLogger logger = CnCLogger.Log;
                            if (logger.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                                logger.info("downloadItem(): Download being stopped: " + code + " reason: " + reason);
                            }
                            // Only a non-segmented download clears the stop request; for segments
                            // it stays set after this returns.
                            if (!segmented) {
                                this.control.reset();
                            }
                            return toKillCode(code, reason);
                        }
                        // Carries forward a key buffer that may have been enlarged on this read.
                        keyBytes = keyBuffer;
                        bytesSinceStopCheck = 0;
                    } else {
                        keyBytes = keyBuffer;
                    }
                    if (segmented && !halted) {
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
                    if (!allowPartial && segmented && segment.getPresentationTime() >= segment.getStartTime()) {
                        done = true;
                    }
                }
            } catch (IOException e) {
                // A failed read or write on a nearly full disk is reported as a storage block.
                try {
                    BandwidthMonitor storageInfo = BandwidthMonitor.getInstance();
                    storageInfo.refresh();
                    // Under 8192 bytes free, the IOException is turned into result 5; otherwise
                    // the original exception is rethrown.
                    if (storageInfo.isMounted() && storageInfo.getFreeSpace() < 8192.0) {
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
                    reportDataUsage(unreportedBytes, false);
                }
                try {
                    CnCLogger logger = CnCLogger.Log;
                    if (logger.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                        logger.verbose("c[ " + state.assetId + "] DownloadThread: closing istream");
                    }
                    bufferedInput.close();
                } catch (SocketException e) {
                    // ignored
                } catch (IOException e) {
                    CnCLogger.Log.error("c[ " + state.assetId + "] Caught IOException while closing istream: ", e);
                }
                try {
                    CnCLogger logger = CnCLogger.Log;
                    if (logger.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                        logger.verbose("c[ " + state.assetId + "] downloadFile(): closing ostream");
                    }
                    output.close();
                } catch (IOException e) {
                    CnCLogger.Log.error("c[ " + state.assetId + "] Caught IOException while closing ostream: ", e);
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
                if (!abort.get() && CommonUtil.DoubleUtil.almostEqual(engineFile.getExpectedSize(), engineFile.getCurrentSize())) {
                    engineFile.setPaused(false);
                }
            } else {
                segment.setDuration(finalSize);
                // A key file, a non-aborted segment with unknown length, or any segment without
                // allowPartial takes the file size as both its expected size and its content
                // length.
                if (keyFile || !abort.get() && segment.getDuration() <= 0.0 || !allowPartial) {
                    segment.setEndTime(finalSize);
                    segment.setStartTime(finalSize);
                }
            }
            return abort.get() ? 519 : 0;
        }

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
                // skip past the parameter name
                start += fileNameDisposition.length();
                if (start < dispositionHeader.length()) {
                    String fileName = dispositionHeader.substring(start).trim();
                    // a quoted name ends at the closing quote, an unquoted one at ';' or the end
                    boolean quoted = fileName.startsWith("\"");
                    if (quoted) {
                        fileName = fileName.substring(1);
                    }
                    int end = fileName.indexOf(quoted ? "\"" : ";");
                    rc = (end >= 0 ? fileName.substring(0, end) : fileName).trim();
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
                                PermissionStartRequest startRequest = new PermissionStartRequest(this.asset.getAssetId(), this.asset.getUniqueKey(), this.asset.getRetryCount());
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
                            cv.put("assetId", this.asset.getAssetId());
                            cv.put("uuid", this.asset.getUniqueKey());

                            cv.put("reason", "DOWNLOAD ERROR:MPD");
                            this.state.context.getContentResolver().insert(DendColumns.dendUri(state.assetId), cv);
                            ScheduledRequestWorker.scheduleDownloadEndPermission(this.state.context);

                        }catch (Exception ce) {
                            CnCLogger.Log.error("could not add a Download End Permission request for " + this.asset.getAssetId());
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
                if (aborted.get()) {
                    result = killCode;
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
                            CnCLogger.Log.debug("Downloader overriding completion state due to previous repetitive network errors on asset: " + this.asset.getAssetId());
                        }
                        result=518;
                    }
                }
                // Must come after the rewrite above, since both of its tests read isActive.
                control.reset();

                DownloadEngine.postAddAsset(this.engine, this.asset, result, this);

            } catch (Exception e) {
                CnCLogger.Log.error("c[ " + this.state.assetId + "] Uncaught exception in Download Thread: ", e);
            }
            doneLatch.countDown();
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("VirtuosoDownloadThread run finished");
            }
        }

        public final String prepareUrl(SegmentRecord segment, IEngVSegmentedFile file) {

            String url = segment.getByteRange();
            // PREPARE URLS callback

            String newUrl = null;
            if (state.prepareObserver != null) {
                try {
                    if(segment.isInitSegment()){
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
            IEngVEvent event = EventFactory.createTaggedEvent("download_start", asset.getAssetId(), asset.getUniqueKey(), connType);
            event.setTimestamp((long) asset.getCurrentSize());
            eventSink.buildUri(event);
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

                    virtuosoPath = CommonUtil.StoragePaths.getVirtuosoPath(this.state.context, downloadHeaders.getDestinationPath(), downloadHeaders.isDestinationPathFixed());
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

            // Progress is applied and queued only while getTableId() is 1 or 9. Calls in any other state
            // are dropped.
            if (asset.getTableId() == 1 || asset.getTableId() == 9) {
                asset.setCurrentSize(progress);
                DownloadEngine.postAssetUpdate(this.engine, asset, this);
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
                            this.asset.setQuality(this.state.asset.getQueue2().getAssetState(level));
                        }
                            break;

                        default:
                            throw new IllegalArgumentException("Invalid kill code " + reason);
                    }
                }
                boolean wasAborted = aborted.get();
                // Once completion has begun, each kill is handled at once, and its code, zero
                // included, replaces abortCode.
                if (completing) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.info("c[ " + this.state.assetId + "] kill file completion already run received code " + reason);
                    }
                    killCodes.add(reason);
                    handleKillCodes(0, engine);
                    killCode = reason;
                } else {
                    // Outside completion, only the first code, zero included, becomes abortCode
                    // and later codes only join killCodes.
                    if (!wasAborted) {
                        killCode = reason;
                    }
                    killCodes.add(reason);
                    aborted.set(true);
                }
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.info("c[ " + this.state.assetId + "] kill Download: code -> " + killCode);
                }
            }
        }

        public final void handleFileCompletion(int reason, IEngVAsset asset) {
            // Convert reason over here to special codes for the HLS
            if (reason == 25 || reason == 8 || reason == 7) {
                int retry = state.asset.getQueue2().getAssetState(asset.getType());
                if (retry != 0) {
                    if (retry == 3) {
                        reason = 17;
                    } else {
                        reason = 16;
                    }
                }
            }

            CnCLogger logger = CnCLogger.Log;
            CommonUtil.CnCLogLevel level = CommonUtil.CnCLogLevel.INFO;
            if (logger.shouldLog(level)) {
                logger.info("c[ " + state.assetId + "] HandleFileCompletion (HLS): "
                    + "url -> " + asset.getLocalPath() + " uuid -> " + asset.getUniqueKey()
                    + " Reason -> " + reason + " [" + CommonUtil.CompletionReasons.reasonToString(reason) + "]");
            }

            connectivity.refresh(state.context);
            if (logger.shouldLog(level)) {
                logger.info("HandleFileCompletion Memory on " + asset.getUniqueKey() + "  " + connectivity.toString());
            }

            // A paused state or reason 517 leaves before completing is set, so nothing is reported
            // or saved.
            if (state.paused) {
                return;
            } else if (517 == reason) {
                return;
            }
            completing = true;
            // Types 1 and 9 are cast to IEngVFile, every other type to IEngVSegmentedFile; exactly
            // one of file and segFile is non-null below.
            boolean singleFile = asset.getTableId() == 1 ||
                    asset.getTableId() == 9;
            Bundle extras;
            IEngVFile file = null;
            IEngVSegmentedFile segFile = null;
            if (singleFile) {
                file = (IEngVFile) asset;
            } else {
                segFile = (IEngVSegmentedFile) asset;
            }
            switch (reason) {
                case 15:
                case 514:
                case 519:
                    int downloadState = asset.getDownloadState();
                    // File state moves to 1 only from -1 or 2; other states are kept while the
                    // file is still saved.
                    if (downloadState == -1 || downloadState == 2) {
                        updateFileState(1);
                    }
                    extras = new Bundle();
                    extras.putParcelable("virtuoso_file", asset);
                    // failure_reason is put into the bundle only after saveFileState has been
                    // called, and 519 is reported as 15.
                    downloadStore.saveFileState(engine, extras, true);
                    if (reason == 519) {
                        reason = 15;
                    }
                    extras.putInt("failure_reason", reason);
                    break;
                case 16:
                case 515:
                    reportError(reason);
                    extras = new Bundle();
                    extras.putParcelable("virtuoso_file", asset);
                    // 515 is reported to the listener as 16 with the remote-removal flag, while
                    // reportError above received the raw 515.
                    if (reason == 515){
                        reason = 16;
                        extras.putBoolean("INTERNAL_FILE_REMOVED_REMOTE",true);
                    }
                    extras.putInt("failure_reason", reason);
                    downloadStore.downloadUpdate(engine, 16, extras);
                    break;
                case 1:
                case 4:
                case 5:
                case 14:
                case 25:
                case 26:
                    // expected unavailable stuff
                    reportError(reason);
                    updateFileState(1);

                    extras = new Bundle();
                    extras.putInt("failure_reason", reason);
                    extras.putParcelable("virtuoso_file", asset);
                    this.context.onStatusChanged(4, extras);
                    return;
                case 2:
                    // Reason 2 wakes waiting threads and raises status 2 without reporting an
                    // error or changing file state.
                    notifyWaiting();
                    extras = new Bundle();
                    extras.putInt("failure_reason", reason);
                    extras.putParcelable("virtuoso_file", asset);
                    this.context.onStatusChanged(2, extras);
                    return;
                case 3:
                    reportError(reason);
                    updateFileState(1);
                    extras = new Bundle();
                    extras.putInt("failure_reason", reason);
                    extras.putParcelable("virtuoso_file", asset);
                    this.context.onStatusChanged(4, extras);
                    // stopRequested is consumed here; a resume follows only when
                    // checkPermissions() returns 0.
                    if (stopRequested) {
                        stopRequested = false;
                        if (engine.checkPermissions() == 0) {
                            this.context.onResume();
                            return;
                        }
                    }
                    return;
                case 22:
                    updateFileState(1);
                    extras = new Bundle();
                    extras.putInt("failure_reason", reason);
                    extras.putParcelable("virtuoso_file", asset);
                    this.context.onStatusChanged(4, extras);
                    // Unlike case 3, this case resumes without checking permissions.
                    this.context.onResume();
                    return;
                case 18:
                    reportError(reason);
                    updateFileState(1);
                    extras = new Bundle();
                    extras.putParcelable("virtuoso_file", asset);
                    // State is saved before failure_reason is added, and status 6 is raised
                    // instead of 4.
                    downloadStore.saveFileState(engine, extras, true);
                    extras.putInt("failure_reason", reason);
                    this.context.onStatusChanged(6, extras);
                    return;
                case 19:
                case 20:
                    // not continuing for this file
                    reportError(reason);
                    // These reasons stop this file: its status is set from the reason and status 4
                    // is raised, with no state change to 1.
                    asset.setStatus2(toStatusCode(reason, false));
                    extras = new Bundle();
                    extras.putInt("failure_reason", reason);
                    extras.putParcelable("virtuoso_file", asset);
                    this.context.onStatusChanged(4, extras);
                    return;
                case 7:
                case 12:
                    asset.setStatus2(toStatusCode(reason, false));
                    extras = new Bundle();
                    extras.putInt("failure_reason", reason);
                    extras.putParcelable("virtuoso_file", asset);
                    this.context.onStatusChanged(4, extras);
                    NetworkInfo activeNet = ((ConnectivityManager) state.context.getSystemService(
                            Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    if (activeNet != null && activeNet.isConnected()) {
                        // See if the framework is blocking although the network is present
                        if (DownloadEngine.getNetworkMonitor(engine) == null || DownloadEngine.getNetworkMonitor(engine).isConnected()) {
                            // This branch is reached only with an active, connected network, so
                            // the recency test decides: within 30 s of the engine's last recorded
                            // change an internal resume through onCleanup is tried; after that the
                            // Wi-Fi is reset and the error reported.
                            if (!activeNet.isConnected()
                                    && !activeNet.isAvailable()
                                || (System.currentTimeMillis() - DownloadEngine.getStartTime(engine) <= 30000L)) {
                                if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                    logger.debug("Completion with network block and working network - trying internal resume");
                                }
                                this.context.onCleanup();
                                return;
                            }
                            if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                logger.debug("Long term network availability issue - requesting wifi reset on eng file");
                            }

                            // Try to reset the wifi to try and resolve this issue
                            WifiResetter.reset();
                        } else {
                            // The monitor reports no connection although Android does: onCleanup
                            // runs only when checkPermissions() returns 0, and this path returns
                            // without reportError either way.
                            if (activeNet.isConnected() && engine.checkPermissions() == 0) {
                                if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                    logger.debug("Completion with network block and available network - trying internal resume");
                                }
                                this.context.onCleanup();
                            }
                            return;
                        }
                    } else if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        logger.debug("Completion with network block and unavailable network - no action taken");
                    }
                    reportError(reason);
                    return;
                case 6:
                case 8:
                case 9:
                case 10:
                case 27:
                case 518:
                    reportError(reason);
                    // Listener sees 518 as 7, while the status code and reportError use the raw
                    // 518.
                    int reportedReason = reason == 518 ? 7 : reason;
                    asset.setStatus2(toStatusCode(reason, false));
                    extras = new Bundle();
                    extras.putInt("failure_reason", reportedReason);
                    extras.putParcelable("virtuoso_file", asset);
                    // These failures go to onSettingsUpdate rather than onStatusChanged.
                    this.context.onSettingsUpdate(extras);
                    return;
                case 21:
                case 23:
                case 24:
                    reportError(reason);
                    asset.setStatus2(toStatusCode(reason, false));
                    extras = new Bundle();
                    extras.putInt("failure_reason", reason);
                    extras.putParcelable("virtuoso_file", asset);
                    this.context.onSettingsUpdate(extras);
                    return;
                case 520:
                    reportError(reason);
                    updateFileState(1);
                    // 520 is reported and stored as 23, after reportError has already received
                    // 520.
                    reason = 23;
                    asset.setStatus2(toStatusCode(23, false));
                    extras = new Bundle();
                    extras.putInt("failure_reason", reason);
                    extras.putParcelable("virtuoso_file", asset);
                    this.context.onSettingsUpdate(extras);
                    return;
                case 0:
                case 13:
                case 17:
                    if (reason == 13) {
                        logger.error("Expired File should not have appeared in the downloader - marking as complete");
                    }
                    if (singleFile) {
                        // A file name without a plausible extension and no value set yet
                        // takes the captured content type
                        int extension_position = file.getFilePath().lastIndexOf(".");
                        int extension_length = file.getFilePath().length() - extension_position;
                        if (
                                (extension_length > 5 || extension_length < 2)
                                        && TextUtils.isEmpty(file.getDescription())
                                        && !TextUtils.isEmpty(contentType)
                                ) {
                            file.setDescription(this.contentType);
                        }
                    }
                    asset.setPaused(false);
                    // Status 10 marks a normal finish (reason 0); 13 and 17 are stored as 11, and
                    // only reason 0 sends the complete event.
                    asset.setStatus2((reason == 0) ? 10 : 11);
                    if (!singleFile) {
                        // Segmented files copy getQualityLevel() into setSegmentCount() before the completion update.
                        segFile.setSegmentCount(segFile.getQualityLevel());
                    }
                    if (reason == 0)
                        sendCompleteEvent(reason);
                    sendUpdate(3, asset);
                    this.context.onStart();
                    return;
                default:
                    return;
            }
            // Only cases 15, 514, 519, 16 and 515 break out to reach this; every other case
            // returns on its own, and default returns without reporting anything.
            this.context.onStatusChanged(1, extras);
        }

        /**
         * No-op unless eventsEnabled. Codes reach here raw, so values such as 20, 21, 24, 26, 27,
         * 518 and 520 fall to default and go out with no description.
         */
        public final void reportError(long code) {
            if (!eventsEnabled) {
                return;
            }
            String net = "wifi";
            // Any result other than cellular, including no network at all, is tagged "wifi".
            if (CommonUtil.NetworkUtil.isOnCellular(state.context)) {
                net = "cellular";
            }
            String tag = null;
            final IEngVEvent evt = EventFactory.createTaggedEvent("download_error",
                    asset.getAssetId(), asset.getUniqueKey(), net);
            evt.setTimestamp((long) asset.getCurrentSize());
            switch ((int) code) {
                case 0:
                    tag = "Download Complete: Downloader(" + Long.toString(code) + ")";
                    break;
                case 1:
                    tag = "Blocked Cell: Downloader(" + Long.toString(code) + ")";
                    break;
                case 2:
                    tag = "Blocked On Paused Engine: Downloader(" + Long.toString(code) + ")";
                    break;
                case 3:
                    tag = "Blocked Battery: Downloader(" + Long.toString(code) + ")";
                    break;
                case 4:
                    tag = "Blocked On Headroom: Downloader(" + Long.toString(code) + ")";
                    break;
                case 5:
                    tag = "Blocked On Storage: Downloader(" + Long.toString(code) + ")";
                    break;
                case 6:
                    tag = "HTTP Error: Downloader(" + Long.toString(code) + ")";
                    break;
                case 7:
                    tag = "Network Error: Downloader(" + Long.toString(code) + ")";
                    break;
                case 8:
                    tag = "Error On File: Downloader(" + Long.toString(code) + ")";
                    break;
                case 9:
                    // Code 9 carries the asset path as its description, or a fallback string built
                    // from "Unknown" when the path is empty, and is sent here without a tag.
                    String description = assetPath.isEmpty()
                            ? VirtuosoEvent.describeInvalidMime("Unknown", "Unknown", new ArrayList<>())
                            : assetPath;
                    evt.setEventId(description);
                    eventSink.buildUri(evt);
                    return;
                case 10:
                    tag = "Invalid Size: Downloader(" + Long.toString(code) + ")";
                    break;
                case 12:
                    tag = "Blocked Max Errors: Downloader(" + Long.toString(code) + ")";
                    break;
                case 13:
                case 17:
                    tag = "Asset Expired: Downloader(" + Long.toString(code) + ")";
                    break;
                case 14:
                    tag = "Blocked Unknown: Downloader(" + Long.toString(code) + ")";
                    break;
                case 15:
                    tag = "Asset Priority Change: Downloader(" + Long.toString(code) + ")";
                    break;
                case 16:
                    tag = "Asset Removed: Downloader(" + Long.toString(code) + ")";
                    break;
                case 18:
                    tag = "Blocked Authentication: Downloader(" + Long.toString(code) + ")";
                    break;
                case 19:
                    tag = "Blocked On Max Downloads: Downloader(" + Long.toString(code) + ")";
                    break;
                case 23:
                    tag = "Blocked on External: Downloader(" + Long.toString(code) + ")";
                    break;
                case 512:
                    tag = "Start Code: Downloader(" + Long.toString(code) + ")";
                    break;
                case 513:
                    tag = "HTTP Retry: Downloader(" + Long.toString(code) + ")";
                    break;
                case 514:
                    tag = "Asset Sanity Check Failure: Downloader(" + Long.toString(code) + ")";
                    break;
                case 515:
                    tag = "Asset Removed Completely: Downloader(" + Long.toString(code) + ")";
                    break;
                default:
                    // Other codes are sent without a description
                    eventSink.buildUri(evt);
                    return;
            }
            // Tags embed the numeric code, e.g. code 7 yields "Network Error: Downloader(7)".
            evt.setEventId(tag);
            eventSink.buildUri(evt);
        }

        public void setExtras(Bundle b) {
            this.extras = b;
        }

        public class SegmentDownloader
		{

			/*
			 * holds the set of segment indices already loaded
			 */
			public final HashSet<Integer> loadedIds = new HashSet<Integer>(DownloadSpec.getDefault().getMaxPreparedThread() * 2);
			public AtomicBoolean abortFlag = new AtomicBoolean(false);
			public final AtomicInteger activeCount = new AtomicInteger(0); //active workers
			public final AtomicInteger createdCount = new AtomicInteger(0); //number of segment workers created
			public final AtomicInteger queuedCount = new AtomicInteger(0); //queue size
			public final ReentrantLock lock = new ReentrantLock();
			public final Condition notFull = lock.newCondition();
            public IEngVSegmentedFile segment;
            public int index;
			public CountDownLatch doneLatch;

            final DownloadThread getOuterThread() {
				return DownloadThread.this;
			}
			
			public SegmentDownloader(IEngVSegmentedFile segment, int index, CountDownLatch latch)
			{
				this.segment = segment;
				this.segment.clearSegments();
				this.index = index;
				this.segment.refreshSegments();
				// Passes whether getQualityLevel() is below the configured maximum worker thread count.
				getOuterThread().halted = (this.segment.getQualityLevel() < DownloadConfig.getMaxWorkerThreads(DownloadThread.stateOf(getOuterThread()).observerHolder));
				this.doneLatch = latch;
			}
			
			public void startDownload()
			{
				DownloadThread.connectivityOf(getOuterThread()).refresh(DownloadThread.stateOf(getOuterThread()).context);
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
					CnCLogger.Log.info("Download begin memory: " + DownloadThread.connectivityOf(getOuterThread()).toString());
				}

                // Resets the shared attempt status to 0 so the compareAndSet(0, ...) in
                // SegmentTask can record the first failure of this run.
                DownloadThread.attemptCountOf(getOuterThread()).set(0);

				downloadLoop();
			}

			public void submitSegment(final SegmentRecord record, final String taskName)
			{
				
				// Blocks the submitting thread while getMaxPreparedThread() tasks are already
				// queued. Each finishing task signals notFull. An exception here, including an
				// interrupt, is swallowed and the segment is not submitted.
				boolean counted = false;
				lock.lock();
				try
				{
					// logic to hold new thread until queue size is below max specified in the spec
					while (queuedCount.get() >= DownloadSpec.getDefault().getMaxPreparedThread() )
					{
						CnCLogger.Log.info(taskName +" waiting max created = "+ queuedCount.get());
						notFull.await();
					}
                    CnCLogger.Log.info(taskName +" creating = "+ createdCount.get());
					// queuedCount is raised under the lock before the task is submitted. Every
					// task lowers it again in its finally block, which is what lets blocked
					// callers proceed.
					queuedCount.incrementAndGet();
					counted = true;
					SegmentDownloader.SegmentTask t = new SegmentDownloader.SegmentTask(doneLatch, record, segment, createdCount.get(),
												   						new Named.Range(record.getBandwidth(), segment.getType()),
                                                                        abortFlag,
                                                                        DownloadThread.abortedOf(getOuterThread()),
                                                                        DownloadThread.attemptCountOf(getOuterThread()),
												   				 		notFull, queuedCount);
                    // workerList is shared with other threads and is changed only while stateLock
                    // is held.
                    DownloadThread.engineOf(getOuterThread()).stateLock.lock();
                    DownloadThread.engineOf(getOuterThread()).workerList.add(new ActiveSegment(record.getBandwidth(), 15));
                    DownloadThread.engineOf(getOuterThread()).stateLock.unlock();
					DownloadThread.engineOf(getOuterThread()).downloadExecutor.submit(t);
				}
				catch (Exception e)
				{
					// a task that never reached the executor gives back its queue slot
					if (counted)
					{
						queuedCount.decrementAndGet();
						DownloadThread.engineOf(getOuterThread()).stateLock.lock();
						DownloadThread.engineOf(getOuterThread()).workerList.remove(new ActiveSegment(record.getBandwidth(), 15));
						DownloadThread.engineOf(getOuterThread()).stateLock.unlock();
					}
				}
				finally
				{
					lock.unlock();
				}
			}

			/**
	    	 * Method to determine if a status is retryable
	    	 * @param statusCode the status code
	    	 * @return true if retryable, false if not
	    	 */
	    	public final boolean isRetryableStatus(int statusCode)
	    	{
                switch (statusCode) {
                    case 6:
					case 8:
					case 9:
					case 10:
                        return true;
                    default:
                        return false;
                }
			}
			
	    	public synchronized SegmentRecord nextFragment() 
			{
				return segment.getSegmentsForDownload(CommonUtil.getAppContext(), loadedIds);
		    }
			
	    	 public void downloadLoop()
	    	 {
	    		 CnCLogger.Log.info(" STARTING DOWNLOAD for total segs " + segment.getQualityLevel());

	    		 // The loop counts itself as a worker. A task that finishes while segments are
	    		 // still being submitted then sees activeCount above zero and cannot release
	    		 // doneLatch early.
	    		 activeCount.incrementAndGet(); // track main called to avoid completing downloads when last workers active is called.
		    	
		    	 SegmentRecord record = null;
		    	 // nextFragment is synchronized on this SegmentDownloader. A record whose index is
		    	 // already in loadedIds is skipped, so each index is submitted at most once per
		    	 // loop.
		    	 while ((record = nextFragment()) != null)
		         {
		            // Did the asset status/the threads get aborted or finished?
		        	 if (abortFlag.get() || (DownloadThread.abortedOf(getOuterThread()).get()))   break;

					// Ensure the record is not already downloaded
					if (loadedIds.contains(record.getBandwidth()))
	            	{
						CnCLogger.Log.info(" Fragment already in loaded set :"+ record.getBandwidth());
						continue;
	            	}else{
						CnCLogger.Log.info(" Fragment not loaded adding "+ record.getBandwidth()+ " to loaded set");
					}
		        	
		            // add to the list of loaded fragments
	            	loadedIds.add(record.getBandwidth());
	            	
	            	createdCount.incrementAndGet();
	            	
					// createdCount was just incremented, so the first task of a run is numbered 1.
					final String taskName = "Segment-dwld"+ "_"+  segment.getType() +"_"+ record.getBandwidth() +"_"+createdCount.get();

            		CnCLogger.Log.info(taskName + " loading Download runnable "+ createdCount.get());
            		submitSegment(record, taskName);
                    CnCLogger.Log.info(taskName + " loaded Download runnable "+ createdCount.get());

                }
		         
		    	int remaining =  activeCount.decrementAndGet(); // main loop no longer active
		    	if(remaining <= 0) // if no more workers except for completion thread
		    	{
		    		int queued =  queuedCount.get(); 
		    		CnCLogger.Log.info("ACTIVE WORKERS COMPLETE, queue size: "+ queued);

		    		if(queued <= 0) // unqueued previous tasks - check if all done
		    		{

                        CnCLogger.Log.debug("Signalling complete from main thread");
                        doneLatch.countDown();
                    	
		    		}
	
		        }

	            	// When downloadLoop submitted no segment, the latch is counted down here as
	            	// well, on top of any countDown above.
	            	if(createdCount.get() == 0)doneLatch.countDown( );

		    }

			/**
			 * Worker that downloads a single fragment on a worker thread.
			 */
			public class SegmentTask extends NamedTask<SegmentTask>
			{

				public final SegmentRecord record;
				public final IEngVSegmentedFile segment;
				public final int index;
				public final AtomicBoolean abortFlag;
				public final String taskName;
		    	public final AtomicBoolean cancelFlag;
				public final AtomicInteger attemptCount;
				public final Object notFull;
				public final AtomicInteger queuedCount;
				public final CountDownLatch doneLatch;

				public SegmentTask(CountDownLatch completionLatch, SegmentRecord rec, IEngVSegmentedFile segFile, int current,
								   Named.Range rangeId, AtomicBoolean segmentComplete,
								   AtomicBoolean cancelled, AtomicInteger mainStatus, Object conditionCreated,
								   AtomicInteger workerTracking)
				{
					super("Segment-dwld"+ "_"+ rangeId.end+"_"+rangeId.start+"_"+current+"_", 2, rangeId, null);
					doneLatch = completionLatch;
					record = rec;
					segment = segFile;
					index = current;
					abortFlag = segmentComplete;
					taskName = this.getName();
					cancelFlag = cancelled;
					attemptCount = mainStatus;
					notFull = conditionCreated;
					queuedCount = workerTracking;
				}
				
				@Override
				public void run()
				{
					// Counts this task as active before any work. The matching decrement in
					// finally runs even when the download throws.
					int actives =  activeCount.incrementAndGet();
					if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
						CnCLogger.Log.verbose(taskName + " starting runnable actives = " + actives + " current: " + index);
                        CnCLogger.Log.info(taskName + " download start free runtime mem kb " + DownloadThread.connectivityOf(getOuterThread()).getRuntimeFreeKb());
                    }

					// Polls every 100 ms while the download executor's queue holds more than 300
					// tasks. An abort or cancel ends the wait at once.
					while(DownloadThread.engineOf(getOuterThread()).downloader.getQueue().size() > 300 && abortFlag.get() == false && cancelFlag.get()== false) // wait while the download queue is too large
					{
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
					
					// Tags sockets opened by this worker thread, so their traffic is counted under
					// this tag in Android network statistics.
					TrafficStats.setThreadStatsTag(-301989888);
					try
					{
		    			
						if(abortFlag.get() == false){

				    		int fstatus = 0;
							while(true)
				    		{
								if(fstatus == 516 && CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("fragment download returned THROUGHPUT_DROP");

								 // runSegment is repeated only while it returns 516, which the log
								 // calls THROUGHPUT_DROP, and neither abortFlag nor the cancel
								 // flag is set.
								 fstatus = DownloadThread.downloadSegmentsOf(getOuterThread(), SegmentDownloader.this.segment, record, SegmentDownloader.this.index, abortFlag);

								if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
									 CnCLogger.Log.verbose("fragment download returned abort= "+ abortFlag.get()+ " mstatus: " + attemptCount.get()+" fstatus: "+fstatus);
				    			
				    			// retry while the throughput dropped and nothing was aborted
				    			if(fstatus != 516 || abortFlag.get() || DownloadThread.abortedOf(getOuterThread()).get()) break;
								
				    		}
		    			
			    			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)){
			    				
			    				CnCLogger.Log.info(taskName + " download end free runtime mem kb "+ DownloadThread.connectivityOf(getOuterThread()).getRuntimeFreeKb());
			    				 CnCLogger.Log.verbose("fragment download returned abort= "+ abortFlag.get()+ " mstatus: " + attemptCount.get()+" fstatus: "+fstatus);
			    			}
			    			// A cancel replaces whatever runSegment returned with getLimit(), so
			    			// the status check below sees the cancel value.
			    			if(cancelFlag.get()) fstatus = DownloadThread.killCodeOf(getOuterThread());
			    			
			    			if (abortFlag.get() == false)
			    			{
                                CnCLogger.Log.info(taskName + " Updating Download runnable status : " + fstatus);
			    				if(fstatus != 0) // abort on non zero finish status
				    			{
				    				int defaultLimit = segment.getFirstSegmentIndex();
			    					boolean isTempNetworkError = isRetryableStatus(fstatus);
				    				// Statuses 6, 8, 9 and 10 take their limit from segment.getCompletedSegments().
				    				// All other statuses use segment.getFirstSegmentIndex().
				    				int retryLimit = isTempNetworkError ? segment.getCompletedSegments() : defaultLimit;
				    				// The failure is recorded for a final segment, for a status
				    				// isRetryableStatus rejects, or while the state's retryCount
				    				// is still below the chosen limit. Otherwise the non-zero
				    				// status is dropped here.
				    				if (record.isInitSegment() || !isTempNetworkError
				    							|| DownloadThread.stateOf(getOuterThread()).retryCount < retryLimit)
					    			{
				    					// Only the first failing status is kept. attemptCount
				    					// starts at 0 from startDownload, and later failures leave
				    					// it unchanged because the compareAndSet(0, ...) fails.
				    					if(attemptCount.compareAndSet(0,fstatus))
				    					{
                                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                                                CnCLogger.Log.verbose("Aborting Updating Download runnable " + taskName + " status : " + attemptCount.get());

                                            // Without braces only the log line depends on this
                                            // compareAndSet. segment.setSegmentCount(...) runs whenever this
                                            // task won the compareAndSet at 535. Setting abortFlag
                                            // makes the other workers skip their download and
                                            // stops downloadLoop submitting more segments.
                                            if(abortFlag.compareAndSet(false,true))
					    					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                                CnCLogger.Log.debug("Aborting Updating Download runnable status : " + taskName);
											segment.setSegmentCount(record.getBandwidth());
				    					}
					    			}

				    			}
			    			}
		    			}
						else if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)){
                            CnCLogger.Log.verbose("Skipping download on abort");
		    			}
		    			
					}
					catch (Exception e)
					{
						CnCLogger.Log.error("exception on fragment ", e);

					}
					finally
					{

                        // The fresh ActiveSegment uses the same index and 15 as the one added in
                        // submitSegment. Both calls must keep the same arguments for this removal
                        // to match.
                        DownloadThread.engineOf(getOuterThread()).stateLock.lock();
                        DownloadThread.engineOf(getOuterThread()).workerList.remove(new ActiveSegment(record.getBandwidth(), 15));
                        DownloadThread.engineOf(getOuterThread()).stateLock.unlock();
                        queuedCount.decrementAndGet(); // remove downloader from queued

                        if( CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
						{
							int active = activeCount.get();
							CnCLogger.Log.verbose("finally for "+ taskName +  " active workers @ " + (active-1));
							CnCLogger.Log.info("worker finished with abort "+ abortFlag.get() + " mstatus: " + 
													"(" + attemptCount.get() + ") " + CommonUtil.CompletionReasons.reasonToString(attemptCount.get()) );
						}
						// signalAll must hold the same lock that submitSegment waits on. It wakes
						// waiters so they recheck queuedCount after the decrement above.
						SegmentDownloader.this.lock.lock();
						try
						{
							SegmentDownloader.this.notFull.signalAll();
						}
						finally
						{
						SegmentDownloader.this.lock.unlock();
						}

						// queuedCount was decremented before this point, so the last worker out
						// sees its own slot already freed. It counts doneLatch down only when both
						// counters have reached zero.
						int remaining =  activeCount.decrementAndGet(); // remove downloader from active count

						if(remaining <= 0) // if no more workers except for completion thread
				    	{
							int queued =  queuedCount.get();

				    		CnCLogger.Log.info("ACTIVE WORKERS COMPLETE, queue size: "+ queued);
				    		if(queued <= 0) // unqueued previous tasks - check if all done
				    		{
								CnCLogger.Log.debug("Signalling complete from "+ taskName );
								doneLatch.countDown();
				    		}
				    	}
					}
					
				}
			}
		}
	}

    public static Integer defaultLimit = 3;


    public DownloadState state;

    // Attempts allowed per kind of failure before a segment download gives up.
    public static Integer retryLimit = 3;

    public SslFactories sslFactories = null;

    public ConfigRegistry configRegistry;

    public ClientSettings clientSettings;

    public VirtuosoEventQueue eventQueue;

    public boolean running = false;

    public DownloadFlags stopRequest = new DownloadFlags();

    public DownloadState downloadState;

    public final AtomicReference<DownloadThread>  currentThread = new AtomicReference<DownloadThread>(null);

    /**
     * Segments currently being downloaded
     */
    public List<ActiveSegment> workerList = new ArrayList<ActiveSegment>();

    public static final class DownloadTask
    {
        public final SegmentRecord segment;
        public final int type;
        public final IEngVAsset asset;
        public final IEngVSegmentedFile segmentedFile;
        public int progress;
        public final DownloadEngine engine;
        public final DownloadThread engineThread;
        public final int sequence = nextSequence.getAndIncrement();
        public static final AtomicInteger nextSequence = new AtomicInteger();

        public int getSequence() {
            return sequence;
        }
            
        public DownloadTask(int type, IEngVSegmentedFile file, SegmentRecord seg, DownloadThread t, DownloadEngine engine)
        {
            // Segment tasks carry progress -1, and the segmented file is also stored as the asset.
            this(type,file,seg,-1, t,engine);
        }   
        
        public DownloadTask(int type, IEngVAsset asset, int progress, DownloadThread t, DownloadEngine engine)
        {
            this(type,asset,null, progress,t,engine);
        }
        
        public DownloadTask(int type, IEngVAsset asset, SegmentRecord seg, int progress,DownloadThread t, DownloadEngine engine)
        {
            this.type = type;
            // only asset types 4 and 10 are segmented files
            this.segmentedFile = (IEngVSegmentedFile)((asset.getTableId()==4 ||asset.getTableId()==10) ? asset:null);
            this.asset = asset;
            this.segment = seg;
            this.progress = progress;
            this.engineThread = t;
            this.engine = engine;
        }
            
        public ActiveSegment[] expandSegments() {
            // The first argument comes from the segment when one is given, otherwise from the
            // asset. The task type becomes the priority that expandMessage switches on.
            return expandMessage(new ActiveSegment((segment==null?asset.getType():segment.getSequence()), type));
        }
                
        /**
         * Expands a message type into the follow-up message types that the same asset
         * will go through in response to it.
         */
        public ActiveSegment [] expandMessage(ActiveSegment segment)
        {
            ActiveSegment [] items;
            int assetId;
         
            // Type 20 expands to six follow-ups ending in 30, and 30 expands to the same list
            // without itself. Type 9 leads to 8 and 8 leads to 10, while -1, 0, 7 and 10 lead
            // nowhere. Any other value, including 15, throws IllegalArgumentException.
            switch (segment.priority)
            {
                case -1:
                case 0:
                    items = new ActiveSegment[0];
                    break;
                case 7: 
                    items = new ActiveSegment[0]; 
                    break;
                case 8:  
                    items = new ActiveSegment[]{new ActiveSegment(segment.recordId,10)};

                    break;
                case 9: 
                    items = new ActiveSegment[]{new ActiveSegment(segment.recordId,8)};
                    break;
                case 10: 
                    items = new ActiveSegment[0]; 
                    break;
                case 20:
                    assetId = segment.recordId;
                    items = new ActiveSegment[]{new ActiveSegment(assetId,8), 
                                                 new ActiveSegment(assetId,9), 
                                                 new ActiveSegment(assetId,10),
                                                 new ActiveSegment(assetId,7),
                                                 new ActiveSegment(assetId,15),
                                                 new ActiveSegment(assetId,30)
                                                 };
                    break;
                case 30:
                    assetId = segment.recordId;
                    items = new ActiveSegment[]{new ActiveSegment(assetId,8), 
                                                 new ActiveSegment(assetId,9), 
                                                 new ActiveSegment(assetId,10),
                                                 new ActiveSegment(assetId,7),
                                                 new ActiveSegment(assetId,15)
                                                 };
                    break;
               default: throw new IllegalArgumentException("Not  A DownloadMessage Type"); 
            }
            return items;
        }

    }

    /**
     * Listener on the engine's thread pool. It tracks the submitted download messages and holds back
     * the execution of a message until the messages it depends on have completed.
     */
    public static class SchedulerHandler implements CnCThreadPoolExecutor.ExecutorListener
    {
        /** The lock guarding the dependency lists. */
        public CnCReentrantLock lock;

        public CnCReentrantLock.CnCCondition lockHold;

        /** This holds a reference to the actual thread executor */
        public CnCThreadPoolExecutor runState;

        /** Flag indicating that we are receiving a stop signal */
        public boolean stopping = false;
        
        public OrderedBlockingDeque<PrioritizedTask> taskQueue;
        
        public List<ActiveSegment> dependencies;
        
        public List<ActiveSegment> retryQueue;

        /**
         * Returns the thread executor of the given handler.
         */
        public static CnCThreadPoolExecutor runStateOf(SchedulerHandler handler)
        {
            return handler.runState;
        }

        public SchedulerHandler(CnCReentrantLock lock,
                                      List<ActiveSegment> dependencies,
                                      List<ActiveSegment> retryQueue,  
                                      CnCReentrantLock.CnCCondition lockHold,
                                      CnCThreadPoolExecutor runState,
                                      OrderedBlockingDeque<PrioritizedTask> taskQueue)
        {
            this.lock = lock;
            this.dependencies = dependencies;
            this.retryQueue = retryQueue;
            this.lockHold = lockHold;
            this.runState = runState;
            this.taskQueue = taskQueue;
        }

        /**
         * Notification that runnable before begins running on the current Thread
         */
        @Override
        public void beforeRun(Runnable r, Thread t)
        {
            if (r instanceof Named)
            {
                CnCLogger.Log.info(threadTag() + "Starting Run for " + ((Named) r).getName() + " thread : " + t.getName());
            }
        }

        /**
         * Notification that runnable has been submitted for processing 
         */
        @Override
        public void onSubmitted(Runnable r, Future<?> f)
        {
                if (r instanceof Named)
                {
                    CnCLogger.Log.info(threadTag() + "Submitted " + ((Named) r).getName() + " for Execution");
                }

        }

        /**
         * Notification that the run of a runnable has ended. Always returns false.
         */
        @Override
        public boolean onFailure(Runnable r, Throwable t)
        {
            if (r instanceof Named)
            {
                 CnCLogger.Log.info(threadTag() + "Ending Run for " + ((Named) r).getName());
            }
            return false;
        }

        @Override
        public void onTaskStarting(Thread t, Runnable r)
        {
            if (r instanceof UpdateThreadPool.TaskRunnable)
            {
                UpdateThreadPool.TaskRunnable bt = (UpdateThreadPool.TaskRunnable)r;
                // The wrapped task must implement Named, or this cast throws ClassCastException.
                CnCLogger.Log.info(threadTag() + "Starting Execution for " + bt.getKey() + " named: " + ((Named)bt.getTask()).getName() + " in thread : " + t.getName());
            }
        }

        /**
         * Decides whether a submitted task is stored for processing. A task whose key is already submitted
         * or awaiting retry is not stored again; the queued task may be replaced by the new one instead.
         */
        @Override
        public boolean acceptTask(Runnable r)
        {
            String tag = threadTag();
            boolean okay = true;
            try
            {
                // The lock spans the whole check-and-add, so two submissions of one key cannot
                // both pass the contains tests.
                lock.lock();
                if (r instanceof DownloadMessage)
                {

                    DownloadMessage task = (DownloadMessage)r;
                    // Messages without a segmented file are never tracked and are always accepted.
                    if (task.data.segmentedFile!=null)
                    {

                    if (dependencies.contains(task.getKey()))
                    {
                        // If the queued task for this key absorbs the new submission, the
                        // submission is not stored. Otherwise it is stored and its key added
                        // again, so dependencies can hold the same key twice.
                        boolean replaced = replaceSubmission(task,task.getKey());
                        okay = !replaced;
                        CnCLogger.Log.info(tag + "NOT Storing submission of " + task.getName() + " one already submitted for processing. Tried replace with result " + replaced);
                    }  else if (retryQueue.contains(task.getKey()))
                    {
                        // Only a message marked as a retry clears the retry entry and gets
                        // through. ResubmitRunnable sets that mark.
                        if (task.isRetry())
                        {
                            CnCLogger.Log.info(tag + " Storing submission of Retry : " + task.getName());
                            retryQueue.remove(task.getKey());
                        }  else
                        {
                            CnCLogger.Log.info(tag + "NOT Storing submission of " + task.getName() + " one already awaiting retry.");
                            okay = false;
                        }  
                    }  else if (task.getKey().isReplaceable() && dependencies.contains(task.getKey().demoted()))
                    {
                        ActiveSegment running = task.getKey().demoted();
                        boolean replaced = replaceSubmission(task,running);
                        okay = !replaced;
                        if (replaced)
                        {
                            // The running key is swapped for the upgraded key, so onTaskFinished
                            // finds the replacing task's key. Because okay is false here, the key
                            // is not added a second time below.
                            int index = dependencies.indexOf(running);
                            if (index >= 0)
                                dependencies.remove(index);
                            dependencies.add(new ActiveSegment(task.getKey()));
                        }
                        CnCLogger.Log.info(tag + "NOT Storing submission of " + task.getName() + " upgrading already submitted task for processing. Tried replace with result " + replaced);
                    }  else
                    {
                            CnCLogger.Log.info(tag + " Storing submission of : " + task.getName());
                    }

                    if (okay)
                    {
                            dependencies.add(new ActiveSegment(task.getKey()));
                    }

                }  
                }

            } finally
            {
                lock.unlock();
            }
            return okay;
        }

        /**
         * Waits until the dependencies of the task have completed before permitting its execution.
         */
        @Override
        public boolean shouldRetry(Runnable r)
        {
            boolean result = true;
            if (r instanceof UpdateThreadPool.TaskRunnable)
            {
                String tag = threadTag();
                try
                {
                    DownloadMessage task;
                    this.lock.lock();
                    UpdateThreadPool.TaskRunnable bt = (UpdateThreadPool.TaskRunnable)r;
                    // Assumes every WrappedTask seen here wraps a DownloadMessage; any other
                    // wrapped type fails with ClassCastException.
                    task = (DownloadMessage)bt.getTask();
                    CnCLogger.Log.info(tag + " - Permit Execution request for " + task);
                    CnCLogger.Log.info(tag + " - Permit Execution dependencies list :  " + dependencies);
                    CnCLogger.Log.info(tag + "awaiting dependancyCondition");
                    // The cancel check applies only when the task has an engine thread, and only
                    // types 20 and 30 with these limit values are let through early.
                    if (task.data.engineThread != null && DownloadThread.abortedOf(task.data.engineThread).get()) {
                    	if ((task.data.type == 30
        						|| task.data.type == 20)
                    			&& (DownloadThread.killCodeOf(task.data.engineThread) == 17
                    					|| DownloadThread.killCodeOf(task.data.engineThread) == 16
                    					|| DownloadThread.killCodeOf(task.data.engineThread) == 515)) {
                    		// Returning here skips lockHold.await for this task. The finally block
                    		// still releases the lock, and the task is permitted.
                    		return true;
                    	}
                    	
                    }
                    
                    lockHold.await(task.getKey());
                    CnCLogger.Log.info(tag + "dependancyCondition okay");

                } catch (InterruptedException ie)
                {
                    // An interrupt refuses execution unless stop() was called first. During
                    // shutdown, result stays true and the task is permitted.
                    if (!stopping)
                    {
                        CnCLogger.Log.error(tag + " Permit Execution request interrupted .");
                        ie.printStackTrace();
                        result = false;
                    } else
                    {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                        {
                            CnCLogger.Log.verbose(tag + " Permit execution request interrupted for shutdown");
                        }
                    }
                } finally
                {
                    this.lock.unlock();
                }
                CnCLogger.Log.info(tag + " Permit Execution request okay = "+ result);
            }
            return result;
        }

        /**
         * After running a task we can remove it from our dependent list and signal
         * any pending jobs that might be able to run.
         */
        @Override
        public void onTaskFinished(Runnable r, Throwable t)
        {
            if (r instanceof UpdateThreadPool.TaskRunnable)
            {

                try {
                    lock.lock();
                    Runnable rr = ((UpdateThreadPool.TaskRunnable)r).getTask();
                    if (rr instanceof DownloadMessage)
                    {
                        DownloadMessage task = (DownloadMessage)rr;
                        if (task.data.segmentedFile != null)
                        {

                            CnCLogger.Log.info(threadTag() + "Ending Execution  for " + task.getKey() + " named: " + task.getName() + " of type " + DownloadEngine.messageTypeName(task.type));
                            // indexOf and remove drop only the first matching entry. A key that
                            // acceptTask added twice stays listed once more.
                            int index = dependencies.indexOf(task.getKey());
                            if (index >= 0)
                            {
                                dependencies.remove(index);
                                CnCLogger.Log.info(threadTag() + " Removed " + task.getKey() + " from dependency list.");
                            }  else
                            {
                                CnCLogger.Log.warn(threadTag() + " could NOT remove " + task.getKey() + " from dependency list index less than 0.");
                            }
                            if (task.type==9 && task.data.segment!=null && task.data.engineThread!=null)
                            {
                                CnCLogger.Log.info(threadTag() + "onEndRun Unregistering  " + task.data.segment.getBandwidth() +
                                                        " from loaded set");
                                // A size mismatch is only logged, and the task is still removed
                                // and counted as finished.
                                if (!checkSegmentSize(task.data.segment))
                                {
                                    CnCLogger.Log.error(threadTag() + "onEndRun of  SEGMENT_COMPLETE " + task.data.segment.getBandwidth() + " is not  correct size");
                                }
                            }
                            CnCLogger.Log.info(threadTag() + " onAfterExecute Removing tracker of  " + task.getName());
                            CnCLogger.Log.info(threadTag() + "onAfterExecute Tracking Progress Runnables  " + dependencies.size());

                        }
                        CnCLogger.Log.info(threadTag() + "onAfterExecute Signalling conditions for continue");
                        // Reached for every finished DownloadMessage, whether segmented or not.
                        lockHold.signalAll();
                    }
                } finally
                {
                    lock.unlock();
                }
            }
        }

        public final boolean replaceSubmission(final DownloadMessage submission, final ActiveSegment dependency)
        {
            try
            {
                // acceptTask calls this with the same lock already held, so the lock must let the
                // holding thread take it again.
                this.lock.lock();
                
                    return taskQueue.replaceMatching(submission, new Transformer<Runnable, Runnable>() {

                            @Override
                            public Runnable apply(Runnable input) {
                                    // Every queued entry must be both a KeyedTask and a
                                    // FutureTask, or these casts throw ClassCastException.
                                    UpdateThreadPool.TaskRunnable queued = (UpdateThreadPool.TaskRunnable)input;
                                    if (queued.getKey().equals(dependency))
                                    {
                                        FutureTask task = (FutureTask)input;
                                        ActiveSegment key = dependency;
                                        List items;
                                        // A different priority means the queued task takes the
                                        // submission's key. A WrappedTask then carries the queued
                                        // items followed by the submission's, and any other task
                                        // gets an empty list. The same priority keeps the queued
                                        // key and items.
                                        if (submission.getKey().priority!=dependency.priority)
                                        {
                                            key = submission.getKey();
                                            if (task instanceof UpdateThreadPool.TaskRunnable)
                                            {
                                                items = new ArrayList<>(queued.getItems());
                                                items.addAll(submission.getItems());
                                            } else
                                            {
                                                items = Collections.emptyList();
                                            }
                                        } else
                                        {
                                            items = queued.getItems();
                                        }
                                        return ((UpdateThreadPool) runStateOf(SchedulerHandler.this)).wrapTask(task, submission, key, items);

                                    }
                                    return null;
                                }
                            }
                    );
            } finally
            {
                this.lock.unlock();
            }
        }

         /**
         * Checks that the current size of the segment matches its content length.
         * @param segment the downloaded segment
         * @return true if the sizes match
         */
        public final boolean checkSegmentSize(SegmentRecord segment)
        {
            boolean isValid = true;
            double remoteSegmentSize = segment.getDuration();
            double currentSize =  segment.getPresentationTime();

            if (!CommonUtil.DoubleUtil.almostEqual(currentSize,remoteSegmentSize))
            {
                CnCLogger.Log.warn("Current size does not match content length: current size: " + (currentSize) +
                    ", content length: " + remoteSegmentSize);
                isValid = false;
            }
            return isValid;
        }

        /**
         * Signals that engine has halted and we no longer need to lock for query purposes.
         */
        public void stop()
        {
            // This only changes how an interrupt in permitExecution is treated.
            stopping = true;
        }

        public final String threadTag()
        {
            // The id is that of the thread making the call.
            return " ThreadId: (" + Thread.currentThread().getId() + ") ";
        }

        /**
         * Releases the references to the executor and the task queue.
         */
        public void clearRefs()
        {
            // After this, runStateOf returns null and replaceSubmission has no queue, so call it
            // only once no more submissions arrive.
            this.runState = null;
            this.taskQueue = null;
        }
        
    }

    public VirtuosoEngineStatus status = null;

    public static class DownloadMessage extends AbstractMessage<ActiveSegment, DownloadMessage>
            implements TaskHook.TaskCallback {
        public TaskHook hook;
        public Result result;
        public boolean consumed = false;
        public final Named.Range descriptor;
        public final String name;
        public final int type;
        public final DownloadTask data;
        public final DownloadState state;

        /**
         * message.obj must be a DownloadMessageData, or construction throws ClassCastException.
         * The key pairs the descriptor id with message.what.
         */
        public DownloadMessage(Message message, Named.Range descriptor, UpdateThreadPool.Callback callback) {
            super(message.what, callback, new ActiveSegment(descriptor.start, message.what),
                    ((DownloadTask) message.obj).getSequence());
            this.descriptor = descriptor;
            name = "update_" + descriptor.start + "_" + descriptor.end + "_" + message.what + "_"
                    + DownloadEngine.messageTypeName(message.what);
            CnCLogger.Log.info("Created  : DownloadMessage: " + getName() + "with _id " + String.valueOf(getKey()));
            type = message.what;
            data = (DownloadTask) message.obj;
            state = DownloadThread.stateOf(data.engineThread);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void attach(TaskHook hook) {
            this.hook = hook;
        }

        @Override
        public boolean shouldReschedule() {
            return true;
        }

        public <T> Result<T> getResult() {
            return result;
        }

        public final void sendProgressUpdate(IEngVSegmentedFile file, boolean replaceable, boolean success) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("virtuoso_file", file);
            bundle.putBoolean("download_success", success);
            state.flags.hlsProgressUpdate(data.engine, bundle, replaceable);
        }

        public void setConsumed(boolean consumed) {
            this.consumed = consumed;
        }

        public boolean isConsumed() {
            return consumed;
        }

        /**
         * Z is called before and after the progress-time update. The success flag is always true
         * here, while replaceable is passed through to the listener.
         */
        public final boolean doSegmentProgress(boolean replaceable) {
            data.segmentedFile.validateSegments(CommonUtil.getAppContext(), data.segment);
            if (!replaceable) {
                DownloadThread.setLastActionTime(data.engineThread, System.currentTimeMillis());
            }
            data.segmentedFile.validateSegments(CommonUtil.getAppContext(), data.segment);
            sendProgressUpdate(data.segmentedFile, replaceable, true);
            return true;
        }

        /**
         * Once this returns, result is never null; -1 means the message was skipped, unhandled or
         * failed. The hook is cleared on both paths, so a message runs its hook once.
         */
        @Override
        public void run() {
            try {
                TaskHook currentHook = hook;
                if (currentHook != null) {
                    currentHook.beforeRun(this, Thread.currentThread());
                }
                CnCLogger logger = CnCLogger.Log;
                logger.info("DownloadMessage: " + getName());
                // While flushing, only asset completion and sanity check messages are run
                if (state.paused && type != 30 && type != 20) {
                    logger.info("DownloadMessage: " + getName() + " not running because of flush :" + state.paused
                            + " and Message: " + DownloadEngine.messageTypeName(type));
                    result = new Result<>(getKey(), -1);
                } else {
                    logger.info("DownloadMessage: " + getName() + " Starting " + DownloadEngine.messageTypeName(type));
                    switch (type) {
                        case 7:
                            result = new Result<>(getKey(), doStateChange());
                            break;
                        case 8:
                            result = new Result<>(getKey(), doSegmentUpdate());
                            break;
                        case 9:
                            result = new Result<>(getKey(), doReplaceableProgress());
                            break;
                        case 10:
                            result = new Result<>(getKey(), doSegmentProgress(false));
                            break;
                        case 20:
                            result = new Result<>(getKey(), doNewAssetComplete());
                            break;
                        case 30:
                            result = new Result<>(getKey(), doNewAssetSanityCheck());
                            break;
                        default:
                            result = new Result<>(getKey(), -1);
                            logger.error("UNHANDLED DOWNLOAD MESSAGE " + data);
                            break;
                    }
                    logger.info("DownloadMessage: " + getName() + " completed " + DownloadEngine.messageTypeName(type));
                }
            } catch (Throwable error) {
                Throwable unhandled = error;
                TaskHook currentHook = hook;
                // When the hook's afterExecute returns true it has taken the throwable, and
                // result.error is left unset. Otherwise the throwable is stored on the result and
                // is not rethrown.
                if (currentHook != null && currentHook.onFailure(this, unhandled)) {
                    unhandled = null;
                }
                hook = null;
                if (result == null) {
                    result = new Result<>(getKey(), -1);
                }
                if (unhandled != null) {
                    result.error = unhandled;
                }
                return;
            }
            TaskHook currentHook = hook;
            if (currentHook != null) {
                currentHook.onFailure(this, null);
            }
            hook = null;
            if (result == null) {
                result = new Result<>(getKey(), -1);
            }
        }

        /**
         * Runs under the download thread's lock. Completion handling is limited to content types
         * 1, 4, 9 and 10, but the kill step runs for every type.
         */
        public final boolean doNewAssetComplete() {
            CnCLogger logger = CnCLogger.Log;
            logger.info("c[ " + state.assetId + "] ++ doNewAssetComplete");
            synchronized (DownloadThread.killLockOf(data.engineThread)) {
                try {
                    int contentType = data.asset.getTableId();
                    if (contentType != 1 && contentType != 4 && contentType != 9 && contentType != 10) {
                        logger.error("c[ " + state.assetId + "] doAssetComplete invalid contentType[" + data.asset.getTableId()
                                + "] completion reason -> " + data.progress);
                    } else {
                        logger.info("c[ " + state.assetId + "]  doNewAssetComplete handle completion");
                        data.engineThread.handleFileCompletion(data.progress, data.asset);
                    }
                    logger.info("c[ " + state.assetId + "]  doNewAssetComplete handle kill");
                    DownloadThread thread = data.engineThread;
                    thread.handleKillCodes(data.progress, DownloadThread.engineOf(thread));
                } catch (Exception e) {
                    logger.error("c[ " + state.assetId + "] Uncaught exception in Download Completion: ", e);
                } finally {
                    DownloadEngine.getActiveThread(data.engine)
                            .compareAndSet(DownloadEngine.getActiveThread(data.engine).get(), null);
                    IEngVSegmentedFile file = data.segmentedFile;
                    if (file != null) {
                        file.resetSegments();
                    }
                    logger.info("c[ " + state.assetId + "]  doNewAssetComplete requesting next");
                    data.engineThread.finish();
                }
            }
            logger.info("c[ " + state.assetId + "] -- doNewAssetComplete");
            return true;
        }

        /**
         * The checks run only when the reason is 0 and the thread is not cancelled. Otherwise the
         * incoming reason is returned unchanged.
         */
        public final int doNewAssetSanityCheck() {
            CnCLogger logger = CnCLogger.Log;
            CommonUtil.CnCLogLevel level = CommonUtil.CnCLogLevel.DEBUG;
            if (logger.shouldLog(level)) {
                logger.debug("++ doNewAssetSanityCheck");
            }
            int outcome = data.progress;
            if (outcome == 0 && !data.engineThread.isAborted()) {
                FragmentSanityChecker validator = new FragmentSanityChecker(data.asset, state, data.engineThread);
                boolean valid;
                if (!validator.checkCounts(state.retryCount)) {
                    logger.info("doAssetSanityCheck manifest incomplete");
                    valid = false;
                } else if (validator.validateContentLengths(state.retryCount)) {
                    valid = true;
                } else {
                    logger.info("doAssetSanityCheck invalid content length");
                    valid = false;
                }
                if (!valid) {
                    if (logger.shouldLog(level)) {
                        logger.debug(" doAssetSanityCheck failed handling invalid content");
                    }
                    // Recovery is tried once. The outcome becomes the recovery result only if the
                    // asset still fails either check afterwards. A successful recovery leaves the
                    // outcome at 0.
                    int recoveryResult = validator.handleFailure(DownloadThread.engineOf(data.engineThread));
                    if (!validator.checkCounts(state.retryCount)) {
                        logger.warn("doAssetSanityCheck manifest incomplete after attempted recovery");
                        outcome = recoveryResult;
                    } else if (!validator.validateContentLengths(state.retryCount)) {
                        logger.warn("doAssetSanityCheck invalid content length after attempted recovery");
                        outcome = recoveryResult;
                    } else {
                        valid = true;
                    }
                }
                if (valid) {
                    if (logger.shouldLog(level)) {
                        logger.debug(" doNewAssetSanityCheck passed");
                    }
                    // The expected size is written only for content type 4 and only after both
                    // checks pass.
                    if (data.asset.getTableId() == 4) {
                        double expectedSize = validator.getValidatedSize();
                        ((IEngVSegmentedFile) data.asset).setTargetDuration(expectedSize);
                    }
                }
                // Errored segments are removed and licenses fetched only while the outcome is
                // still 0.
                if (outcome == 0 && data.asset.getTableId() == 4) {
                    IEngVSegmentedFile file = (IEngVSegmentedFile) data.asset;
                    if (file.getFirstSegmentIndex() > 0) {
                        if (logger.shouldLog(level)) {
                            logger.debug(" doNewAssetSanityCheck has errored segments - removing them...");
                        }
                        logger.warn("Removed incomplete Segments : "
                                + validator.resetIncompleteFragments(DownloadThread.engineOf(data.engineThread)));
                    }
                    if (logger.shouldLog(level)) {
                        logger.debug("fetching licenses if needed");
                    }
                    boolean isProtected = file.isLive();
                    boolean supportedProtection = file.isPlayable();
                    boolean hasLicenses = file.hasSegments(state.context);
                    // Licenses are fetched only for protected content with supported protection
                    // that has none yet. A failed fetch is logged and does not change the outcome.
                    if (isProtected && supportedProtection && !hasLicenses) {
                        if (!file.checkIntegrity(state.context)) {
                            logger.warn("fetch failed for protected content. supported Protection: " + file.isPlayable());
                        } else if (logger.shouldLog(level)) {
                            logger.debug("Licenses Fetched");
                        }
                    } else if (logger.shouldLog(level)) {
                        logger.debug("Not fetching licenses protected: " + isProtected + ", supportedProtection:"
                                + supportedProtection + ", hasLicenses:" + hasLicenses);
                    }
                }
            }
            if (logger.shouldLog(level)) {
                logger.debug("-- doNewAssetSanityCheck passed");
            }
            return outcome;
        }

        @Override
        public String toString() {
            return "{ super={ " + super.toString() + " },\r\nDownloadProgressRunnable={, name='" + name
                    + "', assetDescriptor=" + descriptor + "}}";
        }

        public final boolean doStateChange() {
            data.engineThread.notifyStarted();
            return true;
        }

        /**
         * The percent is clamped to 100 because D is capped at n. For example, D=750 and n=1000
         * give 75. With a step of 25 and a last reported 50, 75 is reported and stored. With n=0
         * the division gives NaN, which casts to 0, so nothing is reported. A step of 100 or more
         * turns stepped reports off.
         */
        public final boolean doReplaceableProgress() {
            double total = data.segmentedFile.getExpectedSize();
            int percent = (int) (Math.min(data.segmentedFile.getCurrentSize(), total) * 100.0 / total);
            boolean updated;
            // Only report when the percentage crosses the configured step
            if (DownloadConfig.getProgressPercent(state.observerHolder) < 100 && percent > 0
                    && percent % DownloadConfig.getProgressPercent(state.observerHolder) == 0) {
                int lastPercent = DownloadThread.retryCountOf(data.engineThread).get();
                if (percent - lastPercent >= DownloadConfig.getProgressPercent(state.observerHolder)) {
                    // Only the thread whose compareAndSet wins reports a given crossing. A
                    // concurrent update that moved lastPercent makes this one fall back to a
                    // replaceable update.
                    updated = DownloadThread.retryCountOf(data.engineThread).compareAndSet(lastPercent, percent);
                } else {
                    updated = false;
                }
            } else {
                updated = false;
            }
            // A step crossing is sent as non-replaceable, which also refreshes the thread's last
            // progress time. Every other update stays replaceable.
            doSegmentProgress(!updated);
            return true;
        }

        /**
         * Sends with success false, and only when the thread says progress should be reported. The
         * file state is updated either way.
         */
        public final boolean doSegmentUpdate() {
            data.segmentedFile.validateSegments(CommonUtil.getAppContext(), data.segment);
            if (data.engineThread.isRateLimitReady()) {
                sendProgressUpdate(data.segmentedFile, false, false);
            }
            return true;
        }

        public static class Result<T> {
            public Throwable error;
            public T value;

            /**
             * Only the value is stored; the key is not kept on the result.
             */
            public Result(ActiveSegment key, T value) {
                this.value = value;
            }

            public T getValue() {
                return value;
            }
        }
    }

    /**
     * Identifies a queued download message by record id and message type.
     */
    public static class ActiveSegment {
        public final int recordId;
        public final int priority;

        public ActiveSegment(int recordId, int priority) {
            this.recordId = recordId;
            this.priority = priority;
        }

        public ActiveSegment(ActiveSegment segment) {
            this(segment.recordId, segment.priority);
        }

        public boolean isReplaceable() {
            return priority == 9;
        }

        /**
         * Decides whether this message must wait for another queued one. Types -1, 0, 7 and 10
         * never wait. Type 8 waits only for a type 10 of the same record, and type 9 only for a
         * type 8 of the same record. Type 20 waits for types 7, 8, 9, 10 and 30 of any record, and
         * type 30 for types 7, 8, 9 and 10 of any record. Any other type throws, so a new message
         * type must be added here before it is queued.
         */
        public boolean conflictsWith(ActiveSegment other) {
            switch (priority) {
                case -1:
                case 0:
                case 7:
                case 10:
                    return false;
                case 8:
                    return other.priority == 10 && other.recordId == recordId;
                case 9:
                    return other.priority == 8 && other.recordId == recordId;
                case 20:
                    return other.priority == 8
                            || other.priority == 9
                            || other.priority == 10
                            || other.priority == 7
                            || other.priority == 30;
                case 30:
                    return other.priority == 8
                            || other.priority == 9
                            || other.priority == 10
                            || other.priority == 7;
                default:
                    throw new IllegalArgumentException("Not  A DownloadMessage Type");
            }
        }

        /**
         * True for types 8, 9, 20, 30 and any unlisted value.
         */
        public boolean isActive() {
            return priority != -1 && priority != 0 && priority != 7 && priority != 10;
        }

        /**
         * Only a replaceable message (type 9) can be demoted. It becomes a type 8 for the same
         * record.
         */
        public ActiveSegment demoted() {
            if (priority != 9) {
                throw new IllegalArgumentException("Not a valid replacable identifier: " + priority);
            }
            return new ActiveSegment(recordId, 8);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null) return false;
            return other instanceof ActiveSegment
                    && recordId == ((ActiveSegment) other).recordId
                    && priority == ((ActiveSegment) other).priority;
        }

        /**
         * Consistent with equals. For example, recordId 3 with priority 8 gives 31*(31*17+3)+8 =
         * 16438.
         */
        @Override
        public int hashCode() {
            int result = 17;
            result = 31 * result + recordId;
            result = 31 * result + priority;
            return result;
        }

        @Override
        public String toString() {
            return "_id : " + recordId + ", Priority : " + priority;
        }
    }

    public static class BlockingDownloadListener implements EngineStateListener {
        public final DownloadUpdateListener downloader;
        public final DownloadEngine2 target;
        public VirtuosoEngineStatus status;
        public final CountDownLatch latch;

        /**
         * The status starts at 0 until the first change arrives.
         */
        public BlockingDownloadListener(CountDownLatch latch, DownloadUpdateListener downloader, DownloadEngine2 target) {
            this.downloader = downloader;
            this.target = target;
            status = new VirtuosoEngineStatus();
            this.latch = latch;
            status.setStatus(0);
        }

        public static VirtuosoEngineStatus statusOf(BlockingDownloadListener listener) {
            return listener.status;
        }

        @Override
        public void onStop() {
        }

        /**
         * Start is reported as status 1.
         */
        @Override
        public void onStart() {
            onStatusChanged(1, null);
        }

        /**
         * The stored status and the one sent out are separate objects, so the receiver never holds
         * the listener's own instance. The latch is counted down once per status change, so a
         * latch of N waits for N changes.
         */
        @Override
        public void onStatusChanged(int status, Bundle extras) {
            this.status.setStatus(status);
            this.status.setExtras(extras);
            VirtuosoEngineStatus actual = new VirtuosoEngineStatus();
            actual.setExtras(extras);
            actual.setStatus(status);
            Bundle bundle = new Bundle();
            bundle.putInt("download_update_type", 0);
            bundle.putParcelable("download_update_data", actual);
            downloader.downloadUpdate(target, 0, bundle);
            if (latch != null) {
                latch.countDown();
            }
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onCleanup() {
        }

        @Override
        public void onError() {
        }

        @Override
        public void onSettingsUpdate(Bundle settings) {
            onStatusChanged(5, settings);
        }

        @Override
        public VirtuosoEngineStatus getStatus() {
            return status;
        }
    }

    public static class ChainedDownloadListener implements DownloadListener {

        public final DownloadUpdateListener downloader;
        public final ProgressCounter progress;
        public final DownloadFlags flags;
        public final DownloadListener next;

        public ChainedDownloadListener(DownloadUpdateListener downloader, DownloadListener listener) {
            this.downloader = downloader;
            progress = new ProgressCounter();
            flags = new DownloadFlags();
            next = listener;
        }

        public ProgressCounter getProgress() {
            return progress;
        }

        public DownloadFlags getFlags() {
            return flags;
        }

        /**
         * Quota updates go only to the chained listener, and are dropped when there is none.
         */
        @Override
        public void quotaUpdate(DownloadEngine2 downloader, Bundle extra) {
            if (next != null) {
                next.quotaUpdate(downloader, extra);
            }
        }

        @Override
        public void downloadUpdate(DownloadEngine2 engine, int resultCode, Parcelable extra) {
            CnCLogger logger = com.briridor.virtuososdk.utility.logger.CnCLogger.Log;
            if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                logger.debug("secondary download update " + resultCode);
            }
            downloader.downloadUpdate(engine, resultCode, extra);
        }

        /**
         * File state is forwarded as result code 2. The force flag does not change what is sent.
         */
        @Override
        public void saveFileState(DownloadEngine2 engine, Bundle data, boolean force) {
            downloader.downloadUpdate(engine, 2, data);
        }

        @Override
        public void hlsProgressUpdate(DownloadEngine2 engine, Bundle data, boolean success) {

        }
    }

    /**
     * Runs engine work on the given looper's thread. MSG_RUN_MAINTENANCE and
     * MSG_RUN_NETWORK_VALIDATE carry a DownloadEngine in msg.obj, and MSG_RUN_DOWNLOAD_ASSET
     * carries a WorkerSlot.
     */
    static public class DownloadHandler extends Handler {
        static final public int MSG_RUN_MAINTENANCE = 1;
        static final public int MSG_RUN_NETWORK_VALIDATE = 2;
        static final public int MSG_RUN_DOWNLOAD_ASSET = 3;

        public boolean quitting = false;

        public boolean isQuitting() { return quitting; }
        /**
         * Only sets a flag. Messages already queued stay queued, and handleMessage drops them when
         * they arrive.
         */
        public void quit() { quitting = true; }

        public DownloadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once quit() has been called, every message is ignored, including those posted before
            // the call.
            if (quitting)
                return;

            // Each case catches its own exceptions, so one failing message does not escape
            // handleMessage into the looper thread.
            switch (msg.what) {
                case MSG_RUN_MAINTENANCE:
                {
                    DownloadEngine downloader = (DownloadEngine) msg.obj;
                    if (downloader != null) {
                        try {
                            downloader.handleNextMessage();
                        } catch (Exception e) {
                            CnCLogger.Log.error("Exception in state messages at top level", e);
                        }

                    } else {
                        CnCLogger.Log.error("Found NULL DownloaderImpl handling message in iMessageHandler");
                    }
                    break;
                }
                case MSG_RUN_NETWORK_VALIDATE:
                {
                    DownloadEngine downloader = (DownloadEngine) msg.obj;
                    if (downloader != null) {
                        try {
                            // Re-check download permissions unless downloads are already blocked.
                            if (downloader.progress.completed && !downloader.flags.isActive()) {
                                // A result of 0 means downloads are allowed. Any other value is a
                                // block reason code that BlockReason can name.
                                int blockReason = downloader.checkPermissions();
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    CnCLogger.Log.debug("Permission is: [" + blockReason + "] - " + BlockReason.blockReasonName(blockReason));

                                boolean setTimeOut = false;
                                if (blockReason != 0) {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                                        CnCLogger.Log.info("Downloads not permitted: " + blockReason);

                                    // The block reason is kept in flags.retries and count starts
                                    // at 1. Setting active stops later validations from
                                    // re-checking until the flags are cleared.
                                    downloader.flags.retries = blockReason;
                                    downloader.flags.count = 1;
                                    downloader.flags.setActive(true);

                                    setTimeOut = true;
                                }

                                // completed is read again because checkPermissions ran since the
                                // first test. Stopping happens only when nothing blocked
                                // downloads.
                                if (downloader.progress.completed && !setTimeOut) {
                                    downloader.onStop();
                                }
                            }
                        } catch (Exception e) {
                            CnCLogger.Log.error("Exception in check permissions at top level", e);
                        }
                    } else {
                        CnCLogger.Log.error("Found NULL DownlaoderImpl handling message in iHandler");
                    }
                    break;
                }
                case MSG_RUN_DOWNLOAD_ASSET:
                {
                    // A null payload is logged and the message is dropped. It is not an exception.
                    WorkerSlot data = (WorkerSlot) msg.obj;
                    if (data == null) {
                        CnCLogger.Log.error("Found NULL payload handling message in iHandler");
                        break;
                    }

                    DownloadEngine downloader = data.engine;
                    if (downloader != null) {
                        try {
                            DownloadEngine.recoverDownloader(downloader, data.thread);
                        } catch (Exception e) {
                            CnCLogger.Log
                                    .error("Exception while trying to recover downloader from unknown state");
                        }
                    } else {
                        CnCLogger.Log.error("Found NULL DownloaderImpl handling message in iHandler");
                    }

                    break;
                }
                default:
                    CnCLogger.Log.error("c[] Wrong message " + msg.what);
                    break;
            }
        }
    };

    /**
     * Class used to hold configurable options for the downloader.  Throttle factors passed to
     * setThrottleFactor are clamped to the range 1 to 100.
     */
    public static class DownloadConfig {
        public int mThrottleDownloadFactor = 1;
        public int mThreadPriority = 10;
        public int mThreadSleep = 1;
        public int mDownloadBufferSize = 102400;
        public long mMinimumUpdateInterval = 3000L;
        public int mMinimumUpdateIntervalPercent = 1;
        public int mWorkerLimit = 10;
        public int mMaxWorkerThreads = 5;
        public int mMinWorkerThreads = 2;

        public DownloadConfig(int throttleDownloadFactor)
        {
            // The factor passes through the clamp, which also recomputes the thread, sleep and
            // buffer fields. After construction the field defaults above no longer apply; for
            // example, priority becomes 1.
            setThrottleFactor(throttleDownloadFactor);
        }

        public static long getMinUpdateInterval(DownloadConfig config) {
            return config.mMinimumUpdateInterval;
        }

        public static int getProgressPercent(DownloadConfig config) {
            return config.mMinimumUpdateIntervalPercent;
        }

        public static int getSegmentThreshold(DownloadConfig config) {
            return config.mWorkerLimit;
        }

        public static int getMaxWorkerThreads(DownloadConfig config) {
            return config.mMaxWorkerThreads;
        }

        public int getThreadPriority() {
            return this.mThreadPriority;
        }

        public void setMinUpdateIntervalPercent(int value){
            this.setUpdateThresholds(mMinimumUpdateInterval,value);
        }

        public void setMinUpdateInterval(long value){
            this.setUpdateThresholds(value,mMinimumUpdateIntervalPercent);
        }

        /**
         * Both values are stored as given, with no range check and no lock, unlike
         * setThrottleFactor.
         */
        public void setUpdateThresholds(long mis, int update){
            this.mMinimumUpdateInterval = mis;
            this.mMinimumUpdateIntervalPercent = update;
        }

        /**
         * Synchronized so that concurrent callers cannot interleave the dependent fields computed
         * from one factor.
         */
        public synchronized void setThrottleFactor(int throttleDownloadFactor) {
            // Automatically set the throttle factor in bounds
            if (throttleDownloadFactor <= 0)
                throttleDownloadFactor = 1;
            if (throttleDownloadFactor > 100)
                throttleDownloadFactor = 100;

            // Every value derived below uses the clamped factor. For the buffer, a factor of 1
            // gives min(102400 + 1024, 102400) = 102400, 10 gives 10240 + 1024 = 11264, and 100
            // gives 1024 + 1024 = 2048.
            this.mThrottleDownloadFactor = throttleDownloadFactor;

            // Integer division gives 0 for factors below 10, so the floor of 1 applies. The sleep
            // value then grows roughly with the square of the factor: 1 gives 1, 25 gives 2 * 25 =
            // 50, and 100 gives 10 * 100 = 1000.
            int threadDiv = this.mThrottleDownloadFactor / 10;
            threadDiv = Math.max(1, threadDiv); // don't go below 1

            mMaxWorkerThreads = Math.max(1, 5 - (int) (-this.mThrottleDownloadFactor * 0.05f));
            mMinWorkerThreads = Math.max(1, 2 - (int) (-this.mThrottleDownloadFactor * 0.02f));

            // Fixed at 1 whatever the factor is.
            this.mThreadPriority = 1;

            // Determine download buffer size.  It shrinks as the throttle factor grows.
            this.mDownloadBufferSize = Math.min((102400 / this.mThrottleDownloadFactor) + 1024,
                    102400);
            // Computed but not stored.
            Math.min((102400 / this.mThrottleDownloadFactor) + 1024, 65536);

            // Set the sleep value.
            this.mThreadSleep = (threadDiv * this.mThrottleDownloadFactor);

            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                CnCLogger.Log.verbose(DownloadConfig.class.getName(), "Setting Throttle Factor: " + this.toString());
        }

        @Override
        public String toString() {
            return "mThrottleDownloadFactor: " + this.mThrottleDownloadFactor +
                    " mThreadPriority: " + this.mThreadPriority +
                    " mThreadSleep: " + this.mThreadSleep +
                    " mDownloadBufferSize: " + this.mDownloadBufferSize +
                    " mMinimumUpdateInterval: " + this.mMinimumUpdateInterval +
                    " mMinimumUpdateIntervalPercent: " + this.mMinimumUpdateIntervalPercent +
                    " mMaxWorkerThreads: " + this.mMaxWorkerThreads +
                    " mMinWorkerThreads: " + this.mMinWorkerThreads;
        }
    }
}
