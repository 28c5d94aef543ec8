/*
 * Holds the shared state of a download engine that also acts as its thread pool's rejection
 * handler: an executor, a priority message queue, locks, pause flags and extras bundles, and the
 * current engine status. Nested helpers carry the per-download pieces. ThroughputMeter accumulates
 * bytes against timed intervals. DownloadFlags and ProgressCounter keep counters. BlockReason
 * turns block codes into names. DownloadState groups a download's context, rates, meters and
 * cancel flag. DependencyCheck is a predicate that lets an active segment through only once none
 * of a given list of segments conflicts with it.
 */
package download.engine;

import android.content.Context;
import android.os.Bundle;
import app.download.api.ConfigRegistry;
import app.download.api.SegmentRecord;
import app.download.api.SegmentedAssetManager;
import app.download.api.concurrent.CnCThreadPoolExecutor;
import app.media.download.api.tasks.concurrent.KeyedTask;
import app.download.api.concurrent.Named;
import app.download.api.concurrent.PrioritizedTask;
import app.download.api.concurrent.Transformer;
import app.media.download.api.tasks.concurrent.pool.WrappedTask;
import com.briridor.virtuososdk.client.IPrepareURLObserver;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Download Engine for concurrent Download operation of assets
 */
 public final class DownloadEngine implements IDownloadEngine, EngineStateListener, RejectedExecutionHandler {
    /**********************************************************************/

    /**
     * Simple counter used to determine performance and throughput values
     */
    public static class ThroughputMeter implements Metric
    {
        /** Total bytes  */
        public double bytes = 0.0;
        
        /** Total time elapsed  ms */
        public long elapsedMs = 0;
        
        /** Once the elapsed time reaches this many ms the meter starts counting afresh. */
        public long limit = Long.MAX_VALUE;
        
        /**
         * Wall-clock time in ms of the previous markStart or addBytes call; each addBytes measures
         * its interval from here.
         */
        public long lastTime = 0;
        
        /* Create a throughput meter with no limit*/
        public ThroughputMeter() {
        }
        
        /* Create a throughput meter with the given limit in ms*/
        public ThroughputMeter(long limit)
        {
            // A limit of 15000, as DownloadState's stall timer uses, makes the meter start afresh
            // once 15 seconds of intervals have accumulated.
            this.limit = limit;
        }
        
        /** Returns the throughput in megabits per second. */
        @Override
        public double getThroughput()
        {
            // Integer division truncates, so 1999 ms counts as 1 second and anything under 1000 ms
            // gives 0.
            long timeSeconds = elapsedMs/1000;
            
            double speedMbps = 0.0;
            // Guards the division: with less than one whole second measured the result stays 0.0.
            if (timeSeconds>0)
            {
                // 131072 bytes make 2^20 bits, so the quotient is megabits; for example 1310720
                // bytes over 10000 ms gives 1310720 / 131072 / 10 = 1.0.
                speedMbps = bytes/131072.0/timeSeconds;
            }
            return speedMbps;
        }
        
         /**
          * Clears the totals but leaves lastTime, so the next addBytes still measures from the
          * last mark.
          */
         public void reset()
        {
            elapsedMs = 0;
            bytes = 0.0;
        }
        
        /**
         * Synchronized so that concurrent callers add their intervals and bytes one at a time.
         */
        public synchronized void addBytes(long bytes)
        {
            long timeStamp = new Date().getTime();
            // Once the limit is reached, the totals are cleared, and this call's bytes and its
            // interval are dropped rather than counted.
            if (elapsedMs>=limit)
            {
                this.bytes = 0.0;
                elapsedMs = 0;
            }else
            {
                // Adds the time since the previous mark, so elapsedMs sums the gaps between
                // successive calls.
                elapsedMs+=(timeStamp-lastTime);
                this.bytes+=bytes;
            }
            // Updated in both branches so the next interval starts from this call.
            lastTime = timeStamp;
        }
        
        /**
         * Sets the reference point for the first interval measured by addBytes.
         */
        public void markStart()
        {
            lastTime = new Date().getTime();
        }

    }
    
    /**
     * Segments handed to the engine; a list of this kind is what DependencyCheck compares a
     * candidate segment against.
     */
    public List<ActiveSegment> submittedSegments = new ArrayList<ActiveSegment>();

    /** Holds latest reference to current VirtuosoEngineStatus.*/
    public VirtuosoEngineStatus engineStatus = null;
    
         /** Holds the current background engine condition */
           public Condition condition;
             /** Holds the queue of pending tasks. */

    public OrderedBlockingDeque<PrioritizedTask> messageQueue;
    
    /**
     * Pairs an engine with a download thread; both fields start null.
     */
    public static class WorkerSlot
    {
     
        public DownloadEngine engine;
        public DownloadThread thread;
        
        public WorkerSlot()
        {
            
        }     
    }
    
   /**
    * Activity flag plus retry and download counters that reset() clears together under one lock.
    */
   public static class DownloadFlags
    {
        /**
         * Volatile, and also read and written through synchronized accessors.
         */
        public volatile boolean active = false;
        public int retries = 0;
        public int count = 0;
        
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
        
        public synchronized void setActive(boolean flag)
        {
            active = flag;
        }

    }

   /**
    * Byte total guarded by addBytes; completed and count are plain fields without that lock.
    */
   public static class ProgressCounter
    {
        public boolean completed = false;
        public long bytes = 0;
        public int count = 0;
        
        synchronized public void addBytes(long bytes)
        {
            this.bytes += bytes;
        }
    }
    
    /** Holds latest reference to current engine settings. */
    public ConfigRegistry settings;
    
    public DownloadState state;
    
    /** The thread pool processor used by the engine */
    public ExecutorService executor;
    
    /** Listener on the engine's thread pool */
    public SchedulerHandler callback;

    /**
     * Thread currently doing work, null until one is set; an AtomicReference lets it be swapped
     * atomically.
     */
    public final AtomicReference<DownloadThread> activeThread = new AtomicReference<DownloadThread>(null);

    /**
     * Thread waiting to take over, likewise starting as null.
     */
    public final AtomicReference<DownloadThread> pendingThread = new AtomicReference<DownloadThread>(null);

    public boolean paused = false;
    public Bundle pendingExtras = new Bundle();
    public Bundle extras = new Bundle();

    public long timestamp = 0;

    public final Object lock = new Object();

    public CnCReentrantLock generalLock;

    public CnCReentrantLock engineLock;
    
    public CnCReentrantLock.CnCCondition lockToken;
    
    public long startTime = 0;
    /** Names of the different reason codes that a download can be blocked */
    public final static class BlockReason
    {

        /**
         * Maps codes 0 to 9 to their names; any other value, such as -1 or 10, returns
         * "INVALID_BLOCK".
         */
        public static String blockReasonName(int blockReason)
        {
            switch (blockReason)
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
            }
            return "INVALID_BLOCK";
        }

    }
    
    /**
     * Per-download record; stateLock and stateChanged let threads wait for and signal changes to
     * it.
     */
    public final static class DownloadState
    {
        public long startTime;
       
        public Context context;
        public DownloadListener flags;
        public boolean paused = false;
        public int retryCount = 0;
        public double speedEstimate = 0.0;
        public double allowedCell = 0.0;
        public double peakSpeed = 0.0;
        public double lastRate = 0.0;
        public double maxRate = 0.0D;
        public double allowanceUsed = 0.0D;
        public int errorCount = 0;
        public String assetId;
        public SegmentedAssetManager asset;
        public long lastUpdate = 0;
        
        /**
         * Atomic so a cancel set by one thread is seen by others without holding stateLock.
         */
        public AtomicBoolean cancelled = new AtomicBoolean(false);
        public final ReentrantLock stateLock = new ReentrantLock();
        public final Condition stateChanged = stateLock.newCondition();
        public ThroughputMeter downloadMeter = new ThroughputMeter();
        public ThroughputMeter uploadMeter = new ThroughputMeter();
        /**
         * Stall timer with a 15000 ms limit, so its throughput reflects at most roughly the last
         * 15 seconds of intervals.
         */
        public ThroughputMeter stallTimer = new ThroughputMeter(15000);
        public IPrepareURLObserver prepareObserver;
        public DownloadConfig observerHolder;
    }

     /**
      * Predicate checked against a fixed list of segments.
      */
     public static class DependencyCheck implements CnCReentrantLock.Predicate<ActiveSegment>    
    {
        public List<ActiveSegment> dependencies;
        public DependencyCheck(List<ActiveSegment> dependencies)
        {
            this.dependencies = dependencies;
        }

        @Override
        public boolean a(ActiveSegment t)
        {
             // A segment that is not active passes straight away, with no check or log.
             if (t.isActive())
             {
                 // Stops at the first conflicting segment and logs it; an empty list lets an
                 // active segment pass.
                 for (ActiveSegment item : dependencies)
                {
                    if(t.conflictsWith(item))
                    {
                        CnCLogger.Log.info("Dependancy : " + item + " not yet complete for " + t);
                        return false;
                    }
                }
                CnCLogger.Log.info("Dependancies for " + t + "completed ");
             }
            return true;
        }
    
    }

}
