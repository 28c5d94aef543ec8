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
import app.media.download.platform.Connectivity;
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

public final class DownloadEngine implements DownloadEngine2, EngineStateListener, RejectedExecutionHandler
{
    public static Integer maxRetries = 3;
    public static final class BlockReason
    {
        /**
         * Any code outside 0 to 9 maps to "INVALID_BLOCK" instead of throwing.
         */
        public static String blockReasonName(int code)
        {
            switch(code)
            {
                case(0):
                    return "DOWNLOAD_ALLOWED";
                case(2):
                    return "DOWNLOAD_BLOCKED_BATTERY";
                case(5):
                    return "DOWNLOAD_BLOCKED_PAUSED";
                case(4):
                    return "DOWNLOAD_BLOCKED_STORAGE";
                case(3):
                    return "DOWNLOAD_BLOCKED_HEADROOM";
                case(1):
                    return "DOWNLOAD_BLOCKED_CELL";
                case(7):
                    return "DOWNLOAD_BLOCKED_WIFI";
                case(8):
                    return "DOWNLOAD_BLOCKED_MAX_ASSETS_REACHED";
                case(9):
                    return "DOWNLOAD_BLOCKED_ASSET_EXPIRED";
                case(6):
                    return "DOWNLOAD_BLOCKED_AUTHENTICATION";
                default:
                    return "INVALID_BLOCK";
            }
        }
    }

    public static final class DownloadState
    {
        public String assetId;
        public SegmentedAssetManager asset;
        public Context context;
        public IPrepareURLObserver prepareObserver;
        public DownloadConfig observerHolder;
        public DownloadListener flags;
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
        public final Condition stateChanged = stateLock.newCondition();

        public ThroughputMeter downloadMeter = new ThroughputMeter();
        public ThroughputMeter uploadMeter = new ThroughputMeter();
        /**
         * This meter restarts its window after 15000 ms; the other two never reach Long.MAX_VALUE
         * in practice, so they keep adding up.
         */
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

    public static class WorkerSlot
    {
        public DownloadEngine engineState;
        public DownloadThread runnable;

        public WorkerSlot() {}
    }

    public static class DownloadFlags
    {
        public volatile boolean active = false;
        public int retries = 0;
        public int count = 0;

        /**
         * Clears all three counters under the same lock as the accessors.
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

        public synchronized void setActive(boolean b)
        {
            active = b;
        }
    }

    /**
     * Measures throughput over a window of up to limit ms. addBytes is synchronized, but
     * resetDefaults and reset read and write the fields without the lock.
     */
    public static class ThroughputMeter implements PlayerType
    {
        public ThroughputMeter(){}

        public ThroughputMeter(long limit)
        {
            this.limit = limit;
        }

        public long lastTime = 0;
        public double bytes = 0.0;
        public long elapsedMs = 0; //keep track of time elapsed between reads
        public long limit = Long.MAX_VALUE;

        @Override
        public double resetDefaults() {
            //returns in Mbit/sec
            long seconds = (elapsedMs/1000);
            if(elapsedMs > 0)
                return (bytes/(1024*1024/8))/(seconds);
            return 0.0;
        }

        public void reset()
        {
            elapsedMs = 0;
            bytes = 0.0;
        }

        public synchronized void addBytes(long bts)
        {
            long now = new Date().getTime();

            // Once the window reaches the limit, this call clears the totals and does not count
            // its own bytes, so the next window starts empty. lastTime is still moved to now, so
            // the next interval is measured from here.
            if(elapsedMs >= limit)
            {
                bytes = 0.0;
                elapsedMs = 0;
            }else {
                elapsedMs += (now - lastTime);
                bytes += bts;
            }
            lastTime = now;
        }

        public void markStart()
        {
           // Sets the reference time, so the first addBytes measures from the start of the
           // transfer instead of from zero.
           lastTime = new Date().getTime();
        }

    }

    public List<ActiveSegment> listeners = new ArrayList<>();
    public List<ActiveSegment> listeners2 = new ArrayList<>();
    public Bundle config = null;
    public DownloadFlags flags = new DownloadFlags();
    public ProgressCounter progress = new ProgressCounter();
    public long startTime = 0;
    public HandlerThread handlerThread;

    //tracks some control flags during the download activity.
    public static class ProgressCounter
    {
        public ProgressCounter() {}

        /**
         * Synchronized so concurrent transfers can add to the running total. The other fields are
         * written directly.
         */
        public synchronized void addBytes(long delta)
        {
            bytes += delta;
        }

        public boolean completed = false;
        public long bytes = 0;
        public int count = 0;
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
    public Connectivity.NetworkMonitor networkMonitor;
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
        networkMonitor = CommonUtil.getDiModule().getNetworkModule().createNetworkMonitor( config2.context);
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

    public static void requestEngineUpdate(DownloadEngine engine)
    {
        engine.updateEngine();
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

    public static Connectivity.NetworkMonitor getNetworkMonitor(DownloadEngine engine)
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
        engine.incrementStorage(newState);
    }

    public static void recoverDownloader(DownloadEngine engine, DownloadThread t)
    {
        engine.checkRecoverDownloader(t);
    }

    public static void postAddAsset(DownloadEngine engine, IEngVAsset asset, int type, DownloadThread t)
    {
        engine.addAsset(asset, type, t);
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
        if (t != null && DownloadThread.getCancelFlag(t).get() && (DownloadThread.getLimit(t).intValue() == 17 || DownloadThread.getLimit(t).intValue() == 16 || DownloadThread.getLimit(t).intValue() == 515))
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
        if (t != null && DownloadThread.getCancelFlag(t).get() && (DownloadThread.getLimit(t).intValue() == 17 || DownloadThread.getLimit(t).intValue() == 16 || DownloadThread.getLimit(t).intValue() == 515))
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
        double contentLength = segment.getContentLength();
        double size = segment.getCurrentSize();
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
                int id = DownloadThread.getAsset(dl).getId();
                int state = config2.asset.getFileManager().getAssetState(id);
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
        if (t != null && DownloadThread.getCancelFlag(t).get() && (DownloadThread.getLimit(t).intValue() == 17 || DownloadThread.getLimit(t).intValue() == 16 || DownloadThread.getLimit(t).intValue() == 515))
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
                int localID = DownloadThread.getAsset(activeThread.get()).getId();
                if (deletedAssetId == localID)
                {
                    log.warn("com.briridor.virtuososdk.DefaultMessageHandler Downloader is still downloading asset " + localID + " performing state check");
                    int state = config2.asset.getFileManager().getAssetState(localID);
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
            if (t != null && DownloadThread.getAsset(t).getId() == itemId)
            {
                if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    log.debug("doItemPause: asset is currently downloading: " + itemId);
                try
                {
                    // The asset status is set to 9 before the kill, so it is recorded before the
                    // thread stops. Only the asset that is currently downloading is affected, and
                    // the method always returns true.
                    DownloadThread.getAsset(t).setStatus2(9);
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
}
