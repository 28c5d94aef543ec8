package app.push.registration;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.manager.ExpiryWorker;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.proxy.backplane.EventFactory;
import app.backplane.BackplaneRequest;
import app.backplane.SyncRequest;
import app.download.api.BackplaneSettingsBuilder;
import app.download.api.ConfigRegistry;
import app.download.api.PlaybackController;
import app.download.api.PlaybackTimer;
import app.download.api.VirtuosoEventQueue;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class BackplaneSyncManager implements PlaybackController
{
    public Context context;
	
    public String syncKey;
	
    public BackplaneSettingsBuilder api;
	
	public ConfigRegistry store;
	
	public VirtuosoEventQueue eventSink;
	
	public PlaybackTimer clock;

	
	
	/** Locking for backplane sync */
	public CnCReentrantLock syncLock;
	public Random random;
	
	
	/** The name 'token' for the sync lock holder */
	public String lockHolder = null;
	/** Thread for running delayed lock releases*/
	public HandlerThread handlerThread = null;
	/** Handler looper for managing lock releases in another thread so lock held still within synchronized block*/
	public Handler handler;



	public BackplaneSyncManager(Context context, String syncKey, BackplaneSettingsBuilder api, ConfigRegistry store, VirtuosoEventQueue eventSink, PlaybackTimer clock)
	{
		super();
		this.context = context;
		this.syncKey = syncKey;
		this.api = api;
		this.store = store;
		this.eventSink = eventSink;
		this.clock = clock;

		syncLock = new CnCReentrantLock();
		random = new Random();
		lockHolder = null;
		handlerThread = new HandlerThread("SyncLockThread");
		try
		{
			handlerThread.start();
		}
		catch(IllegalStateException iex)
		{
			CnCLogger log = CnCLogger.Log;
			log.error("Failed to start message handler thread on sync manager. Sync lock will not operate.");
		}
		handler = new Handler(handlerThread.getLooper());
	}

	/**
	 *  Acquire the sync lock for the given hash on the handler thread
	 *  Only a single hash can be registered against the sync lock at any given time
	 *  The lock is released after 30 seconds if still held
	 */
	@Override
	public void setToken(String hash)
	{
		// Waits at most 30 s for the acquisition and returns either way, so the lock may not be
		// held yet.
		final CountDownLatch latch = new CountDownLatch(1);
		handler.post(new SyncLockAcquire(hash, latch));
		awaitLatch(latch, 30000);
	}


	@Override
	public void setNetworkFlags(boolean newActivity, boolean backplaneUpdate)
	{
		// Held across the decision, the request and the stored-time updates, so concurrent calls
		// run one after another.
		syncLock.lock();
		try
		{
			if (!api.isDebug2())
			{
				if (api.getThreadCount()>0)
				{
					long attemptTime = clock.getElapsed();
					// A missing or unparsable stored time stays 0, so the elapsed time equals the
					// whole clock value and both interval checks pass.
					long lastSyncTime = 0;
					long lastSyncAttempt = 0;
					String ls = store.getSetting("lsync");
					if(ls != null)
					{
						try
						{
							lastSyncTime = Long.parseLong(ls);
						} 
						catch (NumberFormatException nfe)
						{
							CnCLogger log = CnCLogger.Log;
							if(log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
								log.debug("Issue reading last sync time for reminder");
						}
					}

					ls	= store.getSetting("lattempt");
					if(ls != null)
					{
						try
						{
							lastSyncAttempt = Long.parseLong(ls);
						} 
						catch (NumberFormatException nfe)
						{
							CnCLogger log = CnCLogger.Log;
							if(log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
								log.debug("Issue reading last sync attempt time for reminder");
						}
					}

					// A reminder-only sync is dropped within 6 hours (6 * 3,600,000 = 21,600,000
					// ms) of the last successful sync.
					if((backplaneUpdate)&&(!newActivity)&&(attemptTime - lastSyncTime < 6l * 3600000l)) //6 hours max between syncs on reminder
					{
						CnCLogger.Log.debug("Reminder sync cancelled below max sync interval");
						backplaneUpdate = false;
					}

					CnCLogger log = CnCLogger.Log;
					
					if(log.shouldLog(CommonUtil.CnCLogLevel.DEBUG) && backplaneUpdate)
					{
						log.debug("Running backplane sync on max interval rule");
					}

					long sinceLastAttempt = attemptTime - lastSyncAttempt;
					// last sync attempt less than 15 minutes ago
					boolean minLimit = (sinceLastAttempt < 15l * 60000l);
					// Activity alone syncs at once. A reminder, even one combined with activity,
					// runs only if the last attempt was at least 15 minutes (900,000 ms) ago.
					boolean backplaneExecute = (newActivity && !backplaneUpdate) || (backplaneUpdate && !minLimit);
					if(backplaneExecute)
					{
						// traffic stats tag for the backplane sync
						TrafficStats.setThreadStatsTag(-301989888);
						SyncRequest req = new SyncRequest(eventSink);
						JSONObject res = req.sendRequest(context, new Bundle());
						if(BackplaneRequest.isSuccess(res))
						{
							log.debug("Sync completed successfully");
							// Uses a fresh clock reading taken after the request, unlike lattempt.
							store.putSetting("lsync", Long.toString(clock.getElapsed()));
							store.putSetting("lsyncfail", null);
							req.applySettings(context, syncKey, res);
						}
						else
						{
							String syncType = null;
							IEngVEvent event = EventFactory.createSimpleEvent("general_error");
							event.reset();
							log.warn("Backplane sync failed: " + BackplaneRequest.getResponseString(res));
							int httpStatusCode = req.getStatusCode(res);
							// retry in 12 hours unless changed below
							long retrySec = 12l * 3600l;
							if(httpStatusCode == 200)
							{
								int responseCode = BackplaneRequest.getResponseCode(res);
								switch (responseCode) {
									// Sets no syncType, so no error event is sent for this code.
									case -10001:
										syncType = "untrusted_clock";
										retrySec = 15l * 60l;
										break;
									case -10000:
										log.warn("Sync failed on an unknown cause. Error code: " + responseCode);
										retrySec = -1;
										break;
									case -1:
										log.warn("Sync failed on a server internal error.");
										syncType = "internal_error";
										retrySec = -1;
										break;
									default:
										syncType = "uncategorized_issue_" + httpStatusCode;
										retrySec = -1;
										break;
								}
							}
							// No server connection error
							else if (httpStatusCode == 598)
							{
								if(log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
									log.debug("Sync could not connect");
								store.putSetting("lsyncfail", "Fail");
								syncType = "comms_fail";
								retrySec = -1;
							}
							// creates server error
							else if (httpStatusCode >= 500)
							{
								log.warn("Sync failed on server error - backing off for future attempt");
								syncType = "server_response_" + httpStatusCode;
							}
							else
							{
								log.warn("Sync failed on an error other than network connectivity or server 500. Error code: " + httpStatusCode);
								syncType = "comms_fail_" + httpStatusCode;
							}
							if(syncType != null)	//create the GeneralErrorEvent
							{
								Map<String,String> parameters = new HashMap<String,String>();
								parameters.put("general_error_cause_category", "SYNC");
								parameters.put("general_error_cause_code", ""+httpStatusCode);
								parameters.put("general_error_cause_description", "Sync failed with reason" + syncType);
								event.setParameters(parameters);
								event.send();
								eventSink.buildUri(event);
							}
							if(retrySec >= 0)	//schedule a retry sync
							{
								scheduleSyncAfterDelay(retrySec);									
							}
						}
						// Recorded after every executed sync, success or failure, using the time
						// read before the request.
						store.putSetting("lattempt", Long.toString(attemptTime));
						ExpiryWorker.refreshExpiry(context);
					}
					else
					{
						if(backplaneUpdate && minLimit)
						{
							//Schedule a sync shortly after the minimum interval since the last attempt has passed
							scheduleSyncAfterDelay((15l * 60000l - sinceLastAttempt)/1000L + 30L);
						}
						if(log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
						{
							log.debug("No sync: force: " + newActivity + " reminder: " + backplaneUpdate + " minLimit: " + minLimit);
						}
					}
				}
				else
				{
					CnCLogger log = CnCLogger.Log;
					if(log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
						log.debug("Not syncing as not registered");
					// A thread count of zero or less counts as not registered and cancels any
					// scheduled sync.
					ScheduledRequestWorker.cancelSyncSchedule(context);
				}
			}
			else
			{
				CnCLogger log = CnCLogger.Log;
				if(log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
					log.debug("Backplane Disabled - no need to sync.");
				ScheduledRequestWorker.cancelSyncSchedule(context);
			}
		}
		finally
		{
			syncLock.unlock();
		}

	}
	/**
	 * Pause the sync manager. Releases the sync lock if it is held by the current thread
	 */
	@Override
	public void pause()
	{
		try
		{
			// Only a hold owned by the calling thread is released, so pause and resume must run on
			// the same thread.
			if(syncLock.isHeldByCurrentThread())
			{
				syncLock.unlock();
			}
		}
		catch(Exception ex)
		{
			CnCLogger.Log.error("Issue with releasing sync lock" + ex.getMessage());
		}
	}
	/**
	 * Resume a sync manager by acquiring the sync lock
	 */
	@Override
	public void resume()
	{
		syncLock.lock();
	}
	
	/**
	 * Release the sync token
	 * This method will only release the sync lock if called by the same hash used to set the sync lock 
	 */
	@Override
	public void setFilter(String hash)
	{
		final String innerhash = hash;
		final CountDownLatch latch = new CountDownLatch(1); 
		// release the lock on the handler thread if held for this hash
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized(handler)
				{
					try 
					{
						// The lock is taken on the handler thread, so a release is possible only
						// there. A mismatched hash leaves the lock held until the timed release.
						if(syncLock.isHeldByCurrentThread())
						{
							if((innerhash != null) && (innerhash.equals(lockHolder)))
							{
								lockHolder = null;
								syncLock.unlock();
							}
							else
							{
								CnCLogger.Log.error("External Sync Lock Released on different hash to lock!");
								
							}
						}
					}
					catch(Exception ex)
					{
						CnCLogger.Log.error("Issue with releasing sync lock" + ex.getMessage());
					}
					finally
					{
						try
						{
							latch.countDown();
						}
						catch(IllegalMonitorStateException ise)
						{
							// don't really care
						}
					}	
				}
			}
		});
		// Waits at most 5 s for the release task.
		awaitLatch(latch, 5000);
	}

	public final void scheduleSyncAfterDelay(long delaySeconds)
	{
		long syncDelay;
        
        CnCLogger log = CnCLogger.Log;
		if(log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) log.debug("in backplaneSyncAtDelayApprox " + delaySeconds);
		       
        //Schedule a sync in the delaySeconds time period with a small random delay (up to 3 minutes)
    	syncDelay = random.nextInt(180) + delaySeconds;
    	  		    	

    	ScheduledRequestWorker.scheduleSyncReminder(context, syncDelay);

	}

	@Override
	public void finalize()
	{
		try
		{
			handlerThread.quit();
		}
		catch(Exception ex)
		{}
	}
	
	/**
	 * Acquires the sync lock on the handler thread for the given hash
	 */
	public class SyncLockAcquire implements Runnable
	{
		public String lockHash;
		public final CountDownLatch latch;
		
		public SyncLockAcquire(String hash, CountDownLatch latch)
		{
			lockHash = hash;
			this.latch = latch;
		}

		@Override
		public void run()
		{
			synchronized(handler)
			{
				try 
				{
					// On the handler thread the lock is reentrant. A different non-null hash is
					// deferred 2 s instead of nesting, while the same hash or a null hash takes
					// another hold.
					if((syncLock.isLocked())&&(syncLock.isHeldByCurrentThread()))
					{
						//if we have a currently locking hash AND its not the previous hash
						if((lockHash != null)&&(!lockHash.equals(lockHolder)))
						{
							//try again in 2 seconds
							handler.postDelayed(new SyncLockAcquire(lockHash, latch), 2000);
							return;
						}
					}
					// If another thread holds the lock, this blocks the handler thread, delaying
					// every posted task including pending releases.
					syncLock.lock();
					lockHolder = lockHash;
					final String heldHash = lockHash;
					
					// release the lock after 30 seconds if still held
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							synchronized(handler)
							{
								if(syncLock.isHeldByCurrentThread() && (lockHolder == null || lockHolder.equals(heldHash)))
								{
									lockHolder = null;
									syncLock.unlock();
								}
							}
						}
					}, 30000);
				}
				catch(Exception ex)
				{
					CnCLogger.Log.error("Issue with acquiring sync lock" + ex.getMessage());
				}
				finally
				{
					try
					{
						latch.countDown();
					}
					catch(IllegalMonitorStateException ise)
					{
						// don't really care
					}
				}
				
			}	
		}
	}

	
	public void awaitLatch(CountDownLatch latch, long timeout)
	{
		try
		{
			// A timeout is not reported, and the caller continues as though the posted task had
			// finished.
			latch.await(timeout, TimeUnit.MILLISECONDS);
		}
		catch(InterruptedException e)
		{
			CnCLogger.Log.error("Issue with waiting on lock handler" + e.getMessage());
		}
	}
}
