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

    
    /** Holds latest reference to current VirtuosoEngineStatus.*/
    public VirtuosoEngineStatus engineStatus = null;
    
         /** Holds the current background engine condition */
           public Condition condition;
             /** Holds the queue of pending tasks. */

    public OrderedBlockingDeque<PrioritizedTask> messageQueue;
    
    public static class WorkerSlot
    {
     
        public DownloadEngine engine;
        public DownloadThread thread;
        
        public WorkerSlot()
        {
            
        }     
    }
    
   public static class DownloadFlags
    {
        public volatile boolean active = false;
        public int retries = 0;
        public int count = 0;
        
        /**
         * reset and the accessors share the instance monitor. active is also volatile, so a direct
         * field read sees the latest value.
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
        
        public synchronized void setActive(boolean flag)
        {
            active = flag;
        }
        
        
    }
    
    
    
   public static class ProgressCounter
    {
        public boolean completed = false;
        public long bytes = 0;
        public int count = 0;
        
        /**
         * Only the byte total is updated under the monitor; completed and count are plain fields.
         */
        synchronized public void addBytes(long bytes)
        {
            this.bytes += bytes;
        }
    }
    
    
    public static final class DownloadTask
    {
        public final SegmentRecord segment;
        public final int type;
        public final IEngVAsset asset;
        public final IEngVSegmentedFile segmentedFile;
        public int progress;
        public final DownloadEngine engine;
        public final DownloadThread engineThread;
            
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
            return expandMessage(new ActiveSegment((segment==null?asset.getType():segment.getType()), type));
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
                    items = new ActiveSegment[]{new ActiveSegment(segment.assetId,10)};

                    break;
                case 9: 
                    items = new ActiveSegment[]{new ActiveSegment(segment.assetId,8)};
                    break;
                case 10: 
                    items = new ActiveSegment[0]; 
                    break;
                case 20:
                    assetId = segment.assetId;
                    items = new ActiveSegment[]{new ActiveSegment(assetId,8), 
                                                 new ActiveSegment(assetId,9), 
                                                 new ActiveSegment(assetId,10),
                                                 new ActiveSegment(assetId,7),
                                                 new ActiveSegment(assetId,15),
                                                 new ActiveSegment(assetId,30)
                                                 };
                    break;
                case 30:
                    assetId = segment.assetId;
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
    
    /** Holds latest reference to current engine settings. */
    public ConfigRegistry settings;
    
    public DownloadState state;
    
    /** The thread pool processor used by the engine */
    public ExecutorService executor;
    
    /** Listener on the engine's thread pool */
    public SchedulerHandler callback;

    public final AtomicReference<DownloadThread> activeThread = new AtomicReference<DownloadThread>(null);

    public final AtomicReference<DownloadThread> pendingThread = new AtomicReference<DownloadThread>(null);

    public boolean paused = false;
    public Bundle pendingExtras = new Bundle();
    public Bundle extras = new Bundle();

    public long timestamp = 0;

    public final Object lock = new Object();

    public CnCReentrantLock generalLock;

    public CnCReentrantLock engineLock;
    
    public List<ActiveSegment> submittedSegments = new ArrayList<ActiveSegment>();
    
    public CnCReentrantLock.CnCCondition lockToken;
    
    public long startTime = 0;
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
        
        public long lastTime = 0;
        
        /* Create a throughput meter with no limit*/
        public ThroughputMeter() {
        }
        
        /* Create a throughput meter with the given limit in ms*/
        public ThroughputMeter(long limit)
        {
            this.limit = limit;
        }
        
        /** Returns the throughput in megabits per second. */
        @Override
        public double getThroughput()
        {
            // Integer division drops partial seconds. Under 1000 ms elapsed the result is 0.0, and
            // 1999 ms counts as one second.
            long timeSeconds = elapsedMs/1000;
            
            double speedMbps = 0.0;
            if (timeSeconds>0)
            {
                // Converts bytes to megabits, since 131072 is 1024*1024/8. Example: 2,621,440
                // bytes over 20,000 ms gives 2621440/131072 = 20, divided by 20 s = 1.0.
                speedMbps = bytes/131072.0/timeSeconds;
            }
            return speedMbps;
        }
        
         public void reset()
        {
            elapsedMs = 0;
            bytes = 0.0;
        }
        
        public synchronized void addBytes(long bytes)
        {
            long timeStamp = new Date().getTime();
            // Once the limit is reached, the bytes passed in this call are discarded along with
            // the totals, and counting resumes from the next call.
            if (elapsedMs>=limit)
            {
                this.bytes = 0.0;
                elapsedMs = 0;
            }else
            {
                // Elapsed time is measured from the previous call, so markStart should run before
                // the first addBytes. While lastTime is still 0, the first interval spans from the
                // epoch.
                elapsedMs+=(timeStamp-lastTime);
                this.bytes+=bytes;
            }
            // Updated on both branches, so the interval after a reset starts at this call.
            lastTime = timeStamp;
        }
        
        public void markStart()
        {
            lastTime = new Date().getTime();
        }

    
    }
    /** Names of the different reason codes that a download can be blocked */
    public final static class BlockReason
    {

        /**
         * Codes run from 0 to 9. Any other value, negatives included, maps to "INVALID_BLOCK".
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
        
        public AtomicBoolean cancelled = new AtomicBoolean(false);
        public final ReentrantLock stateLock = new ReentrantLock();
        public final Condition stateChanged = stateLock.newCondition();
        public ThroughputMeter downloadMeter = new ThroughputMeter();
        public ThroughputMeter uploadMeter = new ThroughputMeter();
        /**
         * With a 15000 ms limit, the totals restart on the first call made once 15000 ms have
         * accumulated.
         */
        public ThroughputMeter stallTimer = new ThroughputMeter(15000);
        public IPrepareURLObserver prepareObserver;
        public DownloadConfig observerHolder;
    }
    
    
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
             // An inactive segment always passes. An active one fails at the first dependency it
             // conflicts with, and passes when the list is empty.
             if (t.isActive())
             {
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
        public boolean afterRun(Runnable r, Throwable t)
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
            if (r instanceof WrappedTask)
            {
                WrappedTask bt = (WrappedTask)r;
                // The wrapped task must implement Named, or this cast throws ClassCastException.
                CnCLogger.Log.info(threadTag() + "Starting Execution for " + bt.getKey() + " named: " + ((Named)bt.getWrapped()).getName() + " in thread : " + t.getName());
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
                    if (task.payload.segmentedFile!=null)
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
                    }  else if (task.getKey().isUpgrade() && dependencies.contains(task.getKey().getUpgradedSegment()))
                    {
                        ActiveSegment running = task.getKey().getUpgradedSegment();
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
        public boolean permitExecution(Runnable r)
        {
            boolean result = true;
            if (r instanceof WrappedTask)
            {
                String tag = threadTag();
                try
                {
                    DownloadMessage task;
                    this.lock.lock();
                    WrappedTask bt = (WrappedTask)r;
                    // Assumes every WrappedTask seen here wraps a DownloadMessage; any other
                    // wrapped type fails with ClassCastException.
                    task = (DownloadMessage)bt.getWrapped();
                    CnCLogger.Log.info(tag + " - Permit Execution request for " + task);
                    CnCLogger.Log.info(tag + " - Permit Execution dependencies list :  " + dependencies);
                    CnCLogger.Log.info(tag + "awaiting dependancyCondition");
                    // The cancel check applies only when the task has an engine thread, and only
                    // types 20 and 30 with these limit values are let through early.
                    if (task.payload.engineThread != null && DownloadThread.getCancelFlag(task.payload.engineThread).get()) {
                    	if ((task.payload.type == 30
        						|| task.payload.type == 20)
                    			&& (DownloadThread.getLimit(task.payload.engineThread) == 17
                    					|| DownloadThread.getLimit(task.payload.engineThread) == 16
                    					|| DownloadThread.getLimit(task.payload.engineThread) == 515)) {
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
            if (r instanceof WrappedTask)
            {

                try {
                    lock.lock();
                    Runnable rr = ((WrappedTask)r).getWrapped();
                    if (rr instanceof DownloadMessage)
                    {
                        DownloadMessage task = (DownloadMessage)rr;
                        if (task.payload.segmentedFile != null)
                        {

                            CnCLogger.Log.info(threadTag() + "Ending Execution  for " + task.getKey() + " named: " + task.getName() + " of type " + DownloadEngine.messageTypeName(task.what));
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
                            if (task.what==9 && task.payload.segment!=null && task.payload.engineThread!=null)
                            {
                                CnCLogger.Log.info(threadTag() + "onEndRun Unregistering  " + task.payload.segment.g() +
                                                        " from loaded set");
                                // A size mismatch is only logged, and the task is still removed
                                // and counted as finished.
                                if (!checkSegmentSize(task.payload.segment))
                                {
                                    CnCLogger.Log.error(threadTag() + "onEndRun of  SEGMENT_COMPLETE " + task.payload.segment.g() + " is not  correct size");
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
                                    KeyedTask queued = (KeyedTask)input;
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
                                            if (task instanceof WrappedTask)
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
                                        return runStateOf(SchedulerHandler.this).wrapTask(task, submission, key, items);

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
            double remoteSegmentSize = segment.getContentLength();
            double currentSize =  segment.getCurrentSize();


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
            if(task instanceof WrappedTask)
            {
                try
                {
                    lock.lock();
                    DownloadMessage downloadMessage = (DownloadMessage)((WrappedTask)task).getWrapped();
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



}
