/*
 * Schedules backplane requests and runs them in the background. Some static helpers write
 * ContentValues to backplane URIs through the ContentResolver for the content provider to handle.
 * Others use WorkManager, either for a one-time job under a caller-given name or for a unique
 * periodic sync every 12 hours. When WorkManager runs the worker, doWork starts a client and picks
 * one action from the work's tags in a fixed priority order. It sends the matching request between
 * controller resume and pause, then chooses success or retry from the outcome.
 */
package com.briridor.virtuososdk.backplane;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.CommonUtil.CnCLogLevel;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.backplane.AssetsViewedRequest;
import app.backplane.BackplaneRequest;
import app.backplane.DownloadsRemovedRequest;
import app.backplane.PermissionEndRequest;
import app.client.ClientBuilder;
import sdk.core.internal.data.provider.uris.BackplaneUris;
import app.download.api.PlaybackController;
import app.download.api.PlaybackTimer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ScheduledRequestWorker extends  Worker
{
	/**
	 * The tags also act as selectors in doWork. Work that carries several is handled only by the
	 * first match, in the order end-permission, removed, viewed, sync.
	 */
	public final static String TAG_ASSET_VIEWED = "VIEWED";
	public final static String TAG_SYNC_DOWNLOADS = "RUN_SYNC";
	public final static String TAG_DOWNLOAD_PERM_END = "END_PERMISSION";
	public final static String TAG_DOWNLOADS_REMOVED = "REMOVED";

    public static void enqueueOneTimeSync(Context context, String workId)
    {
    	//run the tagged request once connectivity is available
		WorkManager workManager = WorkManager.getInstance(context);
		// Requiring a connected network makes the job wait while the device is offline.
		androidx.work.Constraints.Builder constraintsBuilder = new androidx.work.Constraints.Builder();
		constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
		androidx.work.Constraints constraints = constraintsBuilder.build();
		// The work id serves as both the unique-work name and a tag, so doWork can choose its
		// branch from it when the id is one of the TAG constants.
		OneTimeWorkRequest syncRequest =
				new OneTimeWorkRequest.Builder(ScheduledRequestWorker.class)
						.setConstraints(constraints)
						.setBackoffCriteria(
								androidx.work.BackoffPolicy.LINEAR,
								5,
								TimeUnit.MINUTES)
						.addTag(workId)
						.build();
		// REPLACE cancels any pending or running work with the same name before enqueuing this
		// one.
		workManager.enqueueUniqueWork(workId,
			ExistingWorkPolicy.REPLACE,syncRequest);
    }
	
    public static void scheduleAssetViewed(Context context)
    { 	
    	try {
    		// An update with empty ContentValues on the asset-viewed URI is the whole request;
    		// failures are logged and swallowed, so the caller gets no signal.
    		context.getContentResolver().update(BackplaneUris.assetViewedUri(context), new ContentValues(), null, null);
    		CnCLogger log = CnCLogger.Log;
    		if ( log.shouldLog(CnCLogLevel.DEBUG))
    			log.debug("Scheduling asset viewed request");
    	} catch (Exception ioe) {
    		CnCLogger.Log.warn("Could not schedule asset viewed request" + ioe.getMessage());
    	}
    }
    
    public static boolean requestSyncNow(Context context, boolean before, boolean after)
    {
        try
        {
        	ContentResolver resolver = context.getContentResolver();
        	ContentValues v = new ContentValues();
        	// Sends sync_interval -1 with the caller's before and after flags as force and remind;
        	// the provider behind syncUri interprets these values.
        	v.put("sync_interval",-1);
        	v.put("force",before);
        	v.put("remind",after);
        	resolver.update(BackplaneUris.syncUri(context), v, null, null);
        	CnCLogger log = CnCLogger.Log;
    		if ( log.shouldLog(CnCLogLevel.DEBUG))
    			log.debug("Requesting backplane sync now");
            return true;
        }
        catch(Exception ioe)
        {
            CnCLogger.Log.warn("Could not run backplane sync now: " + ioe.getMessage());
            return false;
        }
    }
    
    //Request to schedule a backplane sync with the given interval
    public static boolean scheduleSyncReminder(Context context, long interval)
    {
        try
        {
        	ContentResolver resolver = context.getContentResolver();
        	ContentValues v = new ContentValues();
        	// Negative intervals are raised to 1, while zero and positive values pass through.
        	// Example: -30 becomes 1.
        	interval = interval <0 ? 1: interval;
        	v.put("sync_interval",interval);
        	resolver.update(BackplaneUris.syncUri(context), v, null, null);
        	CnCLogger log = CnCLogger.Log;
    		if ( log.shouldLog(CnCLogLevel.DEBUG))
    			log.debug("Scheduling backplane sync with interval " + interval);
            return true;
        }
        catch(Exception ioe)
        {
            CnCLogger.Log.warn("Could not schedule backplane sync reminder " + ioe.getMessage());
            return false;
        }
    }
    
    public static void cancelSyncSchedule(Context context)
    {
    	WorkManager workManager = WorkManager.getInstance(context);
    	CnCLogger log = CnCLogger.Log;
		if ( log.shouldLog(CnCLogLevel.DEBUG))
			log.debug("Cancelling sync schedule with workmanager");
    	// Cancelling by tag covers the periodic sync from scheduleSync and any one-time job
    	// enqueued with TAG_SYNC_DOWNLOADS as its id.
    	workManager.cancelAllWorkByTag(TAG_SYNC_DOWNLOADS);
    }
    
    public static boolean requestSyncLock(Context context, String hash)
    {
        try
        {
        	ContentResolver resolver = context.getContentResolver();
        	ContentValues v = new ContentValues();
        	// Lock and release write the same two keys to syncLockUri and differ only in this
        	// flag.
        	v.put("lock",true);
        	v.put("hash", hash);
        	resolver.update(BackplaneUris.syncLockUri(context), v, null, null);
        	CnCLogger log = CnCLogger.Log;
    		if ( log.shouldLog(CnCLogLevel.DEBUG))
    			log.debug("Requesting sync lock");
            return true;
        }
        catch(Exception ioe)
        {
            CnCLogger.Log.warn("Could not get sync lock: " + ioe.getMessage());
            return false;
        }
    }

    public static boolean releaseSyncLock(Context context, String hash)
    {
        try
        {
        	ContentResolver resolver = context.getContentResolver();
        	ContentValues v = new ContentValues();
        	v.put("lock",false);
        	v.put("hash", hash);
        	resolver.update(BackplaneUris.syncLockUri(context), v, null, null);
        	CnCLogger log = CnCLogger.Log;
    		if ( log.shouldLog(CnCLogLevel.DEBUG))
    			log.debug("Requesting sync lock");
            return true;
        }
        catch(Exception ioe)
        {
            CnCLogger.Log.warn("Could not get sync lock: " + ioe.getMessage());
            return false;
        }
    }
    
    /*
     * Asks for the download end permission request to be run now
     */
    public static void runDownloadEndPermissionNow(Context context)
    {
    	try {
    		ContentResolver resolver = context.getContentResolver();
        	ContentValues v = new ContentValues();
        	// run_now is what sets this apart from scheduleDownloadEndPermission, which writes
        	// empty ContentValues to the same URI.
        	v.put("run_now",true);
        	resolver.update(BackplaneUris.downloadEndPermissionUri(context), v, null, null);
        	CnCLogger log = CnCLogger.Log;
    		if ( log.shouldLog(CnCLogLevel.DEBUG))
    			log.debug("Scheduling download end permission request");
    	} catch (Exception ioe) {
    		CnCLogger.Log.warn("Could not run now download end permission request" + ioe.getMessage());
        }
    }
    
    public static void scheduleDownloadRemovedNow(Context context) 
    {
    	try {
    		ContentResolver resolver = context.getContentResolver();
        	ContentValues v = new ContentValues();
        	// run_now is what sets this apart from scheduleDownloadRemoved, which writes empty
        	// ContentValues to the same URI.
        	v.put("run_now",true);
        	resolver.update(BackplaneUris.downloadRemovedUri(context), v, null, null);
        	CnCLogger log = CnCLogger.Log;
    		if ( log.shouldLog(CnCLogLevel.DEBUG))
    			log.debug("Scheduling download removed request");
    	} catch (Exception ioe) {
    		CnCLogger.Log.warn("Could not schedule download removed request" + ioe.getMessage());
        }
    }

    /*
     * Asks for the download end permission request to be scheduled
     */
    public static void scheduleDownloadEndPermission(Context context)
    {
    	try {
    		context.getContentResolver().update(BackplaneUris.downloadEndPermissionUri(context), new ContentValues(), null, null);
    		CnCLogger log = CnCLogger.Log;
    		if ( log.shouldLog(CnCLogLevel.DEBUG))
    			log.debug("Scheduling download end permission request");
    	} catch (Exception ioe) {
    		CnCLogger.Log.warn("Could not schedule download end permission request" + ioe.getMessage());
        }
    }
    
    public static void scheduleDownloadRemoved(Context context) 
    {
    	try {
    		context.getContentResolver().update(BackplaneUris.downloadRemovedUri(context), new ContentValues(), null, null);
    		CnCLogger log = CnCLogger.Log;
    		if ( log.shouldLog(CnCLogLevel.DEBUG))
    			log.debug("Scheduling download removed request");
    	} catch (Exception ioe) {
    		CnCLogger.Log.warn("Could not schedule download removed request" + ioe.getMessage());
        }
    }

    //Refreshes an existing (or creates a new schedule) for the sync to be run, every 12 hours,
    //with the provided initial delay in seconds. With a delay of 0 an unfinished existing
    //schedule is kept, otherwise a delay of 12 hours is used.
    public static void scheduleSync(Context context, long interval)
    {
		WorkManager workManager = WorkManager.getInstance(context);
    	//check for an existing schedule
    	if (interval == 0) {
    		try {
    			// get() blocks the calling thread until WorkManager answers. If the lookup fails,
    			// it is logged and scheduling continues as if no work was found.
    			List<WorkInfo> workInfos = workManager.getWorkInfosForUniqueWork(TAG_SYNC_DOWNLOADS).get();
    			if (workInfos.size() >0) {
    				//work scheduled, is any of it unfinished? if so don't reschedule
    				boolean scheduled = false;
    				for (WorkInfo workInfo : workInfos) {
    					if (! workInfo.getState().isFinished()) {
    						scheduled = true;
    						break;
    					}
    				}
    				if (scheduled) {
    					CnCLogger log = CnCLogger.Log;
            			if ( log.shouldLog(CnCLogLevel.DEBUG))
            				log.debug("Future work already scheduled for sync, not rescheduling");
    					return;
    				}
    			}
    		} catch (Exception ee) {
    			CnCLogger log = CnCLogger.Log;
    			if ( log.shouldLog(CnCLogLevel.DEBUG))
    				log.debug("Issue checking existing worker for sync scheduling");
    		}
    		// With no unfinished work found, the first run is placed 12 hours out, which is 43200
    		// seconds.
    		interval = 60 * 60 * 12;
    	}
    	androidx.work.Constraints.Builder constraintsBuilder = new androidx.work.Constraints.Builder();
		constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
		androidx.work.Constraints constraints = constraintsBuilder.build();

    	CnCLogger log = CnCLogger.Log;
		if ( log.shouldLog(CnCLogLevel.DEBUG))
			log.debug("Scheduling sync worker with initial delay: " + interval + " seconds");
		// Example: scheduleSync(ctx, 300) first runs about five minutes later and then every 12
		// hours while connected; REPLACE below discards any earlier schedule with the same name.
		PeriodicWorkRequest syncWorker = new PeriodicWorkRequest.Builder(
						ScheduledRequestWorker.class, 12, TimeUnit.HOURS)
                .setInitialDelay(interval, TimeUnit.SECONDS)
		        .setConstraints(constraints)
                .addTag(TAG_SYNC_DOWNLOADS)
                .build();
    	workManager.enqueueUniquePeriodicWork(TAG_SYNC_DOWNLOADS, ExistingPeriodicWorkPolicy.REPLACE,
    			syncWorker);
    }
    
	public ScheduledRequestWorker(Context context, WorkerParameters workerParams)
    {
		super(context, workerParams);   
    }
    
    @Override
    public ListenableWorker.Result doWork() {
    	// Starting at retry means any path that never sets enqueue asks WorkManager to retry,
    	// including work with none of the known tags.
    	ListenableWorker.Result result = ListenableWorker.Result.retry();
        BackplaneRequest req = null;
        JSONObject response = null;
        boolean enqueue = false;
        Context context = getApplicationContext();
        ClientBuilder builder = new ClientBuilder();
        PlaybackTimer client = null;
        try
        {
        	// Initialisation and a started client must come before the controller is fetched; the
        	// finally block stops the client on every path.
        	CommonUtil.initialize(context.getApplicationContext());
        	client = builder.build();
        	client.start();
        	PlaybackController controller = CommonUtil.getDiModule().getCacheController();
        	if (getTags().contains(TAG_DOWNLOAD_PERM_END) ) {
        		// Locking on the tag string constant serialises runs of the same kind within this
        		// process, because equal string literals are the same interned object.
        		synchronized(TAG_DOWNLOAD_PERM_END) {
        			try {
        				CnCLogger log = CnCLogger.Log;
        				if ( log.shouldLog(CnCLogLevel.DEBUG))
        					log.debug( "Running scheduled download end permission request");
        				// The controller is resumed only around the request and is paused in
        				// finally even when sendRequest throws.
        				controller.resume();
        				req = (BackplaneRequest) new PermissionEndRequest();
        				response = req.sendRequest(context,new Bundle());	
        			}finally {
        				controller.pause();
        			}
        		}
        	} else if (getTags().contains(TAG_DOWNLOADS_REMOVED) ) {
        		synchronized(TAG_DOWNLOADS_REMOVED) {
        			try {
        				CnCLogger log = CnCLogger.Log;
        				if ( log.shouldLog(CnCLogLevel.DEBUG))
        					log.debug("Running scheduled download removed request");
        				controller.resume();
        				req = (BackplaneRequest) new DownloadsRemovedRequest();
        				response = req.sendRequest(context, new Bundle());
        			} finally {
        				controller.pause();
        			}
        		}
        	}
        	else if (getTags().contains(TAG_ASSET_VIEWED) ) {
        		synchronized(TAG_ASSET_VIEWED) {
        			try {
        				CnCLogger log = CnCLogger.Log;
        				if ( log.shouldLog(CnCLogLevel.DEBUG))
        					log.debug("Running scheduled asset viewed request");
        				controller.resume();
        				req = (BackplaneRequest) new AssetsViewedRequest();
        				response = req.sendRequest(context, new Bundle());
        			} finally {
        				controller.pause();
        			}
        		}
        	}else if (getTags().contains(TAG_SYNC_DOWNLOADS)) {
        		// The sync branch sends no request of its own; it sets network flags on the
        		// controller and always reports success.
        		enqueue = true;
        		synchronized(TAG_SYNC_DOWNLOADS) {
        			CnCLogger log = CnCLogger.Log;
    				if ( log.shouldLog(CnCLogLevel.DEBUG))
    					log.debug("Running sync" + System.currentTimeMillis());
    				controller.setNetworkFlags(false, true);
        		}
        	}
        	
        	// Success is chosen unless the request failed and is worth retrying. For
        	// end-permission, that means failure plus shouldRetry; for the others, failure plus a
        	// response that isSuccess rejects. Example: a removed request with succeeded false and
        	// a failing response stays retry.
        	if (  req != null && 
        	!(( getTags().contains(TAG_DOWNLOAD_PERM_END)&& (!req.succeeded) && ((PermissionEndRequest) req).shouldRetry()) ||
        			(!(getTags().contains(TAG_DOWNLOAD_PERM_END)) && (!req.succeeded) && !(BackplaneRequest.isSuccess(response))))){
        		enqueue = true;
        	}
        	if (enqueue)
        	{
        		result = ListenableWorker.Result.success();
        	}
        }catch(Exception e)
        {
        	// Any exception, including one from initialisation, ends in retry, and the client is
        	// still stopped below.
        	result = ListenableWorker.Result.retry();
        	CnCLogger.Log.error("Error in scheduled request worker: " + e.getMessage() ,e);
        }finally {
        	if (client != null)
        		client.stop();
		}
        return result;
   }
}
