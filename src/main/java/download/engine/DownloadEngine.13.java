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
	
    public static Integer maxRetries = 3;

    public VirtuosoEngineStatus engineStatus = null;

    public Bundle extras2 = new Bundle(), extras = new Bundle();
    
    public final AtomicReference<DownloadThread>  currentThread = new AtomicReference<DownloadThread>(null);
    public final AtomicReference<DownloadThread> nextThread = new AtomicReference<DownloadThread>(null);
    
    public long timestamp = 0;
	
    public SslFactories keyStore = null;
    
    public ExecutorService executor;

    public final List<Message> messageQueue = new ArrayList<Message>();
    
    public final Object lock = new Object();
    
    public ExecutorService downloadExecutor;
    
    /**
     * Segments currently being downloaded
     */
    public List<ActiveSegment> workerList = new ArrayList<ActiveSegment>();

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
    public OrderedBlockingDeque<PrioritizedTask> messageQueue2;
    public CnCReentrantLock generalLock;
    public Condition condition;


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
        public final Condition stateChanged = stateLock.newCondition();

        public ThroughputMeter downloadMeter = new ThroughputMeter();
        public ThroughputMeter uploadMeter = new ThroughputMeter();
        /**
         * 15 * 1000 ms gives a 15 second window, after which update() clears the meter.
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
         * 0 means downloads are allowed. Any value outside 0 to 9 maps to "INVALID_BLOCK".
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
        public long resetThreshold = Long.MAX_VALUE;

        public ThroughputMeter() {}

        public ThroughputMeter(long resetThreshold)
        {
            this.resetThreshold = resetThreshold;
        }

        @Override
        public double getThroughput()
        {
            // Example: 1,310,720 bytes over 10,000 ms gives seconds = 10, so 1,310,720 / 131,072 /
            // 10 = 1.0. Elapsed time is cut to whole seconds before dividing.
            long elapsedMillis = elapsed;
            long seconds = elapsedMillis / 1000L;
            if (elapsedMillis > 0L)
            {
                // bytes to megabits, per second
                return bytes / 131072.0 / seconds;
            }
            return 0.0;
        }

        public void reset()
        {
            elapsed = 0L;
            bytes = 0.0;
        }

        public synchronized void update(long count)
        {
            long time = new Date().getTime();
            long current = elapsed;
            // Once the window reaches resetThreshold, bytes and elapsed are cleared and this
            // call's count is dropped. lastTime still moves on, so the next interval starts now.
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

        public void start()
        {
            // Must be called before the first update. Otherwise that update's interval is measured
            // from lastTime 0.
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
		 * Only bytes is guarded. count and completed are plain fields with no locking.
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
		public volatile boolean active = false;
		
		/**
		 * Clears all three fields under one lock, so a synchronized reader never sees a partly
		 * reset state.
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

    public static class WorkerSlot
    {
    	public DownloadEngine engine;
    	public DownloadThread thread;
    }


	public static  class DownloadThread extends Thread
	{
		public final DownloadListener downloadStore;
		public boolean aborted = false;
		public IEngVAsset asset;

		public final ProgressCounter stats;
		public AtomicBoolean abortRequested = new AtomicBoolean(false);

		public final DownloadFlags control;
		public boolean completing = false;
		public final EngineStateListener context;
		public String assetPath;
		public AtomicInteger retryCount = new AtomicInteger();
		public String contentType;
		public Bundle extras;
		public final Bundle requestExtras;
		public SSLSocketFactory sslSocketFactory = null;
		public volatile boolean stopRequested = false;
        public CountDownLatch doneLatch;
        public SslFactories assetStore;
        public VirtuosoEventQueue eventSink;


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
				this.segment.l2();
				this.index = index;
				this.segment.n1();
				// Passes whether o1() is below the configured maximum worker thread count.
				DownloadThread.setQuitting(getOuterThread(), this.segment.getQualityLevel() < DownloadConfig.getMaxWorkerThreads(DownloadThread.getState(getOuterThread()).observerHolder));
				this.doneLatch = latch;
			}
			
			public void startDownload()
			{
				DownloadThread.getRequestBuilder(getOuterThread()).refresh(DownloadThread.getState(getOuterThread()).context);
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
					CnCLogger.Log.info("Download begin memory: " + DownloadThread.getRequestBuilder(getOuterThread()).toString());
				}

                // Resets the shared attempt status to 0 so the compareAndSet(0, ...) in
                // SegmentTask can record the first failure of this run.
                DownloadThread.getAttemptCount(getOuterThread()).set(0);

				downloadLoop();
			}

			public void submitSegment(final SegmentRecord record, final String taskName)
			{
				
				// Blocks the submitting thread while getMaxPreparedThread() tasks are already
				// queued. Each finishing task signals notFull. An exception here, including an
				// interrupt, is swallowed and the segment is not submitted.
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
					SegmentDownloader.SegmentTask t = new SegmentDownloader.SegmentTask(doneLatch, record, segment, createdCount.get(),
												   						new CnCThread.Range(record.getSegmentIndex(), segment.getType()),
                                                                        abortFlag,
                                                                        DownloadThread.getCancelFlag(getOuterThread()),
                                                                        DownloadThread.getAttemptCount(getOuterThread()),
												   				 		notFull, queuedCount);
                    // workerList is shared with other threads and is changed only while stateLock
                    // is held.
                    DownloadThread.getOwner(getOuterThread()).stateLock.lock();
                    DownloadThread.getOwner(getOuterThread()).workerList.add(new ActiveSegment(record.getSegmentIndex(), 15));
                    DownloadThread.getOwner(getOuterThread()).stateLock.unlock();
					DownloadThread.getOwner(getOuterThread()).downloadExecutor.submit(t);
				}
				catch (Exception e)
				{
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
		        	 if (abortFlag.get() || (DownloadThread.getCancelFlag(getOuterThread()).get()))   break;

					// Ensure the record is not already downloaded
					if (loadedIds.contains(record.getSegmentIndex()))
	            	{
						CnCLogger.Log.info(" Fragment already in loaded set :"+ record.getSegmentIndex());
						continue;
	            	}else{
						CnCLogger.Log.info(" Fragment not loaded adding "+ record.getSegmentIndex()+ " to loaded set");
					}
		        	
		            // add to the list of loaded fragments
	            	loadedIds.add(record.getSegmentIndex());
	            	
	            	createdCount.incrementAndGet();
	            	
					// createdCount was just incremented, so the first task of a run is numbered 1.
					final String taskName = "Segment-dwld"+ "_"+  segment.getType() +"_"+ record.getSegmentIndex() +"_"+createdCount.get();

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
								   CnCThread.Range rangeId, AtomicBoolean segmentComplete,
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
                        CnCLogger.Log.info(taskName + " download start free runtime mem kb " + DownloadThread.getRequestBuilder(getOuterThread()).getRuntimeFreeKb());
                    }

					// Polls every 100 ms while the download executor's queue holds more than 300
					// tasks. An abort or cancel ends the wait at once.
					while(DownloadThread.getOwner(getOuterThread()).downloader.getQueue().size() > 300 && abortFlag.get() == false && cancelFlag.get()== false) // wait while the download queue is too large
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
								 fstatus = DownloadThread.runSegment(getOuterThread(), SegmentDownloader.this.segment, record, SegmentDownloader.this.index, abortFlag);

								if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
									 CnCLogger.Log.verbose("fragment download returned abort= "+ abortFlag.get()+ " mstatus: " + attemptCount.get()+" fstatus: "+fstatus);
				    			
				    			// retry while the throughput dropped and nothing was aborted
				    			if(fstatus != 516 || abortFlag.get() || DownloadThread.getCancelFlag(getOuterThread()).get()) break;
								
				    		}
		    			
			    			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)){
			    				
			    				CnCLogger.Log.info(taskName + " download end free runtime mem kb "+ DownloadThread.getRequestBuilder(getOuterThread()).getRuntimeFreeKb());
			    				 CnCLogger.Log.verbose("fragment download returned abort= "+ abortFlag.get()+ " mstatus: " + attemptCount.get()+" fstatus: "+fstatus);
			    			}
			    			// A cancel replaces whatever runSegment returned with getLimit(), so
			    			// the status check below sees the cancel value.
			    			if(cancelFlag.get()) fstatus = DownloadThread.getLimit(getOuterThread());
			    			
			    			if (abortFlag.get() == false)
			    			{
                                CnCLogger.Log.info(taskName + " Updating Download runnable status : " + fstatus);
			    				if(fstatus != 0) // abort on non zero finish status
				    			{
				    				int defaultLimit = segment.getFirstSegmentIndex();
			    					boolean isTempNetworkError = isRetryableStatus(fstatus);
				    				// Statuses 6, 8, 9 and 10 take their limit from segment.d1().
				    				// All other statuses use segment.n0().
				    				int retryLimit = isTempNetworkError ? segment.d1() : defaultLimit;
				    				// The failure is recorded for a final segment, for a status
				    				// isRetryableStatus rejects, or while the state's retryCount
				    				// is still below the chosen limit. Otherwise the non-zero
				    				// status is dropped here.
				    				if (record.isFinalSegment() || !isTempNetworkError
				    							|| DownloadThread.getState(getOuterThread()).retryCount < retryLimit)
					    			{
				    					// Only the first failing status is kept. attemptCount
				    					// starts at 0 from startDownload, and later failures leave
				    					// it unchanged because the compareAndSet(0, ...) fails.
				    					if(attemptCount.compareAndSet(0,fstatus))
				    					{
                                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                                                CnCLogger.Log.verbose("Aborting Updating Download runnable " + taskName + " status : " + attemptCount.get());

                                            // Without braces only the log line depends on this
                                            // compareAndSet. segment.K(...) runs whenever this
                                            // task won the compareAndSet at 535. Setting abortFlag
                                            // makes the other workers skip their download and
                                            // stops downloadLoop submitting more segments.
                                            if(abortFlag.compareAndSet(false,true))
					    					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                                CnCLogger.Log.debug("Aborting Updating Download runnable status : " + taskName);
											segment.K(record.getStatusError());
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
                        DownloadThread.getOwner(getOuterThread()).stateLock.lock();
                        DownloadThread.getOwner(getOuterThread()).workerList.remove(new ActiveSegment(record.getSegmentIndex(), 15));
                        DownloadThread.getOwner(getOuterThread()).stateLock.unlock();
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
}
