package download.engine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import app.download.api.BackplaneSettingsBuilder;
import app.download.api.ClientSettings;
import app.download.api.ConfigRegistry;
import app.download.api.SegmentedAssetManager;
import app.download.api.concurrent.CnCThreadPoolExecutor;
import app.download.api.concurrent.Named;
import app.download.api.concurrent.NamedThreadFactory;
import app.download.api.concurrent.PrioritizedTask;
import sdk.core.download.manager.base.concurrent.UpdateThreadPool;
import app.filewatch.NetworkMonitor;
import app.filewatch.StateSource;

public final class DownloadEngine implements DownloadEngine2, EngineStateListener, RejectedExecutionHandler {

    /**
     * Stored values used by the downloader
     */
    public static final class DownloadState {

        public AtomicBoolean cancelled;
        public boolean paused = false;
        public final ReentrantLock stateLock;
        public final Condition stateChanged;

        public int retryCount = 0;
        public SegmentedAssetManager asset;
        public double speedEstimate = 0;
        public double allowedCell = 0;
        public double peakSpeed = 0;
        public double lastRate = 0;
        public double currentUsage = 0;
        public double allowanceUsed = 0;
        public int errorCount = 0;
        public long lastUpdate = 0;
        public long startTime;
        public String assetId;
        public Context context;
        public DownloadConfig observerHolder;
        public DownloadListener flags;
        public IPrepareURLObserver prepareObserver;
        public DownloadState(){
            cancelled = new AtomicBoolean(false);
            stateLock = new ReentrantLock();
            stateChanged = stateLock.newCondition();
            downloadMeter = new ThroughputMeter();
            uploadMeter = new ThroughputMeter();
            // The stall timer's window is 15,000 ms, while the other meters never expire.
            stallTimer = new ThroughputMeter(15000);

        }
        public ThroughputMeter downloadMeter;
        public ThroughputMeter uploadMeter;
        public ThroughputMeter stallTimer;
    }

    public static final class BlockReason {
        /**
         * Codes 0 to 9 match the values checkPermissions returns. Any other value maps to
         * INVALID_BLOCK.
         */
        public static String blockReasonName(int reason) {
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

    public long startTime = 0;
    public ConfigRegistry settings;

    public ClientSettings networkMonitor2;
    // Threads for downloading
    public ExecutorService downloadExecutor;
    // Used to resubmit rejected tasks
    public ExecutorService controlExecutor;
    public DownloadState config2;

    public BackplaneSettingsBuilder fileStore;
    // Network info
    public NetworkMonitor.NetworkStatus networkMonitor;
    public StateSource batteryDefaults;
    public EngineMonitor storageMonitor;

    public CnCThreadPoolExecutor downloader;
    public VirtuosoEngineStatus engineStatus = null;
    public Bundle pendingExtras = new Bundle();
    public Bundle extras = new Bundle();
    // current download thread
    public final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);
    // pending download thread
    public final AtomicReference<DownloadThread> pendingThread = new AtomicReference<>(null);

    public boolean paused = false;
    public long timestamp = 0;
    public final List<Message> pendingMessages = new ArrayList<>();
    public final Object lock = new Object();
    public CnCReentrantLock stateLock;
    public CnCReentrantLock.CnCCondition lockToken;
    public Condition condition;

    public OrderedBlockingDeque<PrioritizedTask> messageQueue;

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

    public Handler handler;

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
            pendingMessages.add(message);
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
                    firstLevel = segment.getType();
                } else {
                    IIdentifier segmentedFile = t.segmentedFile;
                    firstLevel = (segmentedFile == null ? t.asset : segmentedFile).getType();
                }
                int secondLevel = t.asset.getType();
                Named.Range r = new Named.Range(firstLevel, secondLevel);
                downloader.submit(new MessageTask(message, r, callback));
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

    public static class DownloadFlags {
        public volatile boolean active = false;

        public int retries = 0;

        public int count = 0;

        /**
         * Clears all three fields under one monitor so readers never see a half reset.
         */
        public synchronized void reset() {
            active = false;
            retries = 0;
            count = 0;
        }

        public synchronized boolean isActive() {
            return active;
        }

        public synchronized void setActive(boolean flag) {
            this.active = flag;
        }
    }
    
    public static class ResubmitRunnable implements Runnable{

        public final Runnable task;
        public final ThreadPoolExecutor exec;
        public final CnCReentrantLock lock;

        public ResubmitRunnable(Runnable task, ThreadPoolExecutor exec, CnCReentrantLock lock){
            this.task = task;
            this.exec = exec;
            this.lock = lock;
        }
        @Override
        public void run(){
            // Only TaskRunnable wrappers are resubmitted, and anything else is dropped. The task
            // is marked cancelled and resubmitted while holding stateLock.
            if(task instanceof UpdateThreadPool.TaskRunnable){
                try {
                    lock.lock();
                    MessageTask dt = (MessageTask) ((UpdateThreadPool.TaskRunnable)task).getTask();
                    dt.setCancelled(true);
                    exec.submit(dt);
                } finally {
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
            controlExecutor.submit(new ResubmitRunnable(r,executor,stateLock));
        }
    }

    public static class WorkerSlot {
        public DownloadEngine engine;
        public DownloadThread thread;

        public WorkerSlot() {}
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
                String id = DownloadThread.getAsset(activeThread.get()).getUniqueKey();
                IIdentifier aN = config2.asset.getQueue2().getNext();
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
            // An errored engine may resume only while the queue still holds uncompleted items.
            if(engineStatus.getState() == 5
                    && config2.asset.getQueue2().getCompletedCount() < config2.asset.getQueue2().size()) {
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
                    cleanup(); // remove current download thread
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
        if(timestamp <= CommonUtil.getDiModule().getRegistry().getStorageSettings().getLastUpdateTime())
        {
            storageMonitor.refresh();
        }
        // if the network has changed then update the tracked network info
        NetworkMonitor.NetworkStatus current = CommonUtil.getDiModule().getNetworkProvider().getNetworkStatus(config2.context);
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
                CnCLogger.Log.info("c[ " + config2.assetId + String.format(Locale.US, "] Allowed Cell: %1$,.2f Current Usage: %2$,.2f", config2.allowedCell, config2.currentUsage));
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

    public static class ThroughputMeter implements Metric{
        public double bytes = 0;
        public long last_time = 0;
        public long elapsed_ms = 0;
        public long limit = Long.MAX_VALUE; // if no limit specified wait indefinitely
        public ThroughputMeter(){

        }
        public ThroughputMeter(long l)
        {
            limit =l;
        }
        @Override
        public double resetDefaults(){
            long s = elapsed_ms /1000;
            double defaultRate = 0.0;
            if(s > 0) {
                // Converts bytes per whole second to megabits per second, since 131072 bytes are
                // 2^20 bits. For example, 1,310,720 bytes over 10,000 ms gives 10 / 10 = 1.0.
                // Elapsed time is truncated to whole seconds, so under 1000 ms the rate is 0.
                defaultRate = (bytes/(131072))/s; // bytes to megabits per second
            }
            return defaultRate;
        }
        public void reset(){
            elapsed_ms = 0;
            bytes = 0;
        }
        public synchronized void addBytes(long b){
            long b_time = new Date().getTime();
            // if time greater than limit clear bytes
            if(elapsed_ms >= limit)
            {
                bytes=0;
                elapsed_ms = 0;
            } else {
                // last_time starts at 0, so markStart must run before the first addBytes.
                // Otherwise the first interval spans the whole epoch time.
                elapsed_ms += (b_time - last_time);
                bytes += b;
            }

            last_time = b_time;
        }

        /**
         * Sets the reference time for the next addBytes interval. It does not clear bytes or
         * elapsed_ms; reset() does that.
         */
        public void markStart()
        {
            last_time = new Date().getTime();
        }

    }
}
