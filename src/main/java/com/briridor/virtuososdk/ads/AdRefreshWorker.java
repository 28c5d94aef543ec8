/*
 * Refreshes the stored VAST ads and server-side ad segments of downloaded assets as WorkManager
 * work. The static helpers enqueue one-time requests tagged "adupdate" or "adrefresh", and doWork
 * dispatches on that tag and on the input keys "refreshallads" and "assetid". With no input it
 * refreshes only ads whose refresh time has passed. After every run except a missing-asset-id
 * failure, doWork schedules the next run from the earliest refreshTime among active ad rows.
 * Assets with ad support 2 reload each ad through VastAdLoader, while ad support 1 re-parses the
 * asset manifest with the nested ServerAdRefresher, blocking on its latch for up to 120 seconds.
 * processUpdatedAsset later merges the "updating" segments (containsAd=2) into the existing ad
 * segments (containsAd=1).
 */
package com.briridor.virtuososdk.ads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.ads.IServerDAICuePoint;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.manager.VirtuosoBaseWorker;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.ads.impression.DaiSegment;
import ads.cue.CuePackage;
import ads.cue.CuePoint;
import ads.cue.CueSegmenter;
import ad.vast.store.VastAdLoader;
import app.proxy.backplane.EventFactory;
import app.client.ClientBuilder;
import app.engine.core.data.backplane.store.AdStoreUris;
import app.backplane.store.AssetColumns;
import app.backplane.store.FragmentColumns;
import app.backplane.store.VastAdColumns;
import app.download.api.AdManagerOps;
import app.download.api.SegmentRecord;
import app.download.api.SegmentedAssetManager;
import app.download.deletion.DeletionTag;
import app.asset.manifest.ManifestBuilderCallback;
import app.asset.manifest.ManifestParserBase;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Worker that refreshes ads associated with assets and processes updated server side ads.
 */
public class AdRefreshWorker extends VirtuosoBaseWorker
{
	/**
	 * Projection used by getNextRefreshTime, which reads only index 0 (refreshTime) of the first
	 * row.
	 */
	public static final String[] TIME_COLUMNS = new String[] { "refreshTime", "modifyTime" };
	/**
	 * Asset ids whose VAST ads this worker instance has already reloaded; refreshAdsFromCursor
	 * checks it so further due rows for the same asset are skipped. Only the ad-support-2 branch
	 * adds to it, and nothing clears it.
	 */
	public ArrayList<Integer> refreshedAssetIds = new ArrayList<Integer>();
	/**
	 * Source of the CuePackage that holds an asset's current and pending server-side ads.
	 */
	public AdManagerOps adStore;
    /**
     * Read once from SDK settings; when false, doWork returns success at once and does not
     * schedule another refresh.
     */
    public boolean enabled;

    public AdRefreshWorker(Context context, WorkerParameters params) {
        super(context, params);
        adStore = CommonUtil.getDiModule().getAdManagerOps();
        enabled = CommonUtil.getSdkSettings().adSupportEnabled;
    }
	
	/** Touches all ads associated with an asset. */
	public static void touchAssetAds(Context context, int assetId) {
        // Sends an update on the asset-ads uri whose only value is the asset id; what changes is
        // left to the content provider. Any exception is swallowed and logged only at debug level.
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("asset_id", assetId);
        try
        {
            cr.update(AdStoreUris.assetAdsUri(context), values, null, null);
        }
        catch (Exception e)
        {
            CnCLogger logger = CnCLogger.Log;
            if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                logger.debug("Exception is gracefully handled.  Logging for tracking purposes.", e);
            }
        }
	}
	
	/**
	 * Enqueues processing of the updated server side ads of an asset.
	 **/
	public static void enqueueAssetUpdate(int assetId) {
        // enqueue an update asset worker
        WorkManager workManager = WorkManager.getInstance();
        // The "adupdate" tag, not the input key, sends doWork to processUpdatedAsset. The request
        // has no constraints and earlier requests are not cancelled, so several updates for one
        // asset can be queued at once.
        Data.Builder builder  = new Data.Builder();
        builder.putInt("assetid", assetId);
        Data input = builder.build();

        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(AdRefreshWorker.class)
                .addTag("adupdate")
                .setInputData(input)
                .build();
        workManager.enqueue(work);
    }

    /** Enqueues a refresh of all ads. */
    public static void enqueueRefreshAll() {
        WorkManager workManager = WorkManager.getInstance();

        // A full refresh waits for an unmetered network.
        Constraints.Builder builder = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED);
        Constraints constraints = builder.build();

        Data.Builder dataBuilder  = new Data.Builder();
        // doWork checks this key before "assetid", so a map holding both would still refresh every
        // ad.
        dataBuilder.putBoolean("refreshallads", true);
        Data input = dataBuilder.build();

        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(AdRefreshWorker.class)
                .setConstraints(constraints)
                .addTag("adrefresh")
                .setInputData(input)
                .build();

        // Cancels every unfinished request tagged "adrefresh", including a delayed run from
        // scheduleNextRefresh, so this request takes its place. "adupdate" work is left alone.
        workManager.cancelAllWorkByTag("adrefresh");
        workManager.enqueue(work);
    }

    /** Enqueues a refresh of all ads for an asset. */
    public static void enqueueAssetRefresh(int assetId) {
        WorkManager workManager = WorkManager.getInstance();

        Constraints.Builder builder = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED);
        Constraints constraints = builder.build();

        Data.Builder dataBuilder  = new Data.Builder();
        // Under the "adrefresh" tag this key routes to refreshSingleAsset rather than
        // processUpdatedAsset.
        dataBuilder.putInt("assetid", assetId);
        Data input = dataBuilder.build();

        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(AdRefreshWorker.class)
                .setConstraints(constraints)
                .addTag("adrefresh")
                .setInputData(input)
                .build();

        // Same replacement rule as enqueueRefreshAll: a pending full refresh is dropped in favour
        // of this single-asset request.
        workManager.cancelAllWorkByTag("adrefresh");
        workManager.enqueue(work);
    }

	/** Resets the ad refresh times through the content provider. */
	public static void resetRefreshTimes(Context context) {
        ContentResolver cr = context.getContentResolver();
        try
        {
            // The ContentValues are empty, so the provider decides which refresh times change.
            // Only IllegalArgumentException, as thrown for an unknown provider uri, is caught;
            // other exceptions reach the caller.
            cr.update(AdStoreUris.refreshTimesUri(context), new ContentValues(), null, null);
        }
        catch (IllegalArgumentException e) {
            CnCLogger.Log.warn("AdRefresh reschedule failed to locate content provider", e);
        }
	}
	
	/** Schedules the next refresh from the earliest refresh time of the active ads. */
	public static void scheduleNextRefresh(Context context) {
        // A result of 0 means no active ad row was found, or the smallest refreshTime was not
        // positive; both cases skip scheduling.
        long nextTime = getNextRefreshTime(context);
        if (nextTime > 0)
        {
            // The delay is measured on the same elapsed clock the refresh times are stored in. For
            // example, nextTime 5000 and elapsed 3000 give 2000 ms, while elapsed 6000 gives
            // -1000, which the next line raises to 1000 ms.
            long delay = (nextTime - (new ClientBuilder().build().getElapsed()));
            delay = (delay <= 0) ? 1000 : delay;
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("Rescheduling refresh task with delay " + delay);
            }
            WorkManager workManager = WorkManager.getInstance();

            // The run also needs an unmetered network and a battery that is not low, so it can
            // start later than the computed delay.
            Constraints.Builder builder = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.UNMETERED)
                    .setRequiresBatteryNotLow(true);
            Constraints constraints = builder.build();

            // No input data is set, so doWork sees an empty key map and runs refreshDueAds.
            OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(AdRefreshWorker.class)
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .addTag("adrefresh")
                    .build();

            // Any other pending "adrefresh" request, including a refresh-all or single-asset
            // request, is cancelled here too.
            workManager.cancelAllWorkByTag("adrefresh");
			workManager.enqueue(work);
		} else {
			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
				CnCLogger.Log.debug("Not rescheduling ad refresh because there are no ads to refresh");
			}
		}
	}
	
	/**
	 * Sorts active ads by refreshTime ascending and reads the first row, giving the earliest time.
	 * Returns 0 when the cursor is null or empty. The cursor is closed in finally even if the
	 * query throws.
	 */
	public static long getNextRefreshTime(Context context) {
		long nextTime = 0;
		
		ContentResolver r = context.getContentResolver();
		String clientKey = CommonUtil.getClientPackage(context);
		
		Cursor c = null;
		
		try
		{
			c = r.query(VastAdColumns.VastAd.getContentUri(clientKey), TIME_COLUMNS, "inactive=0", null, "refreshTime ASC");
			if(c != null && c.getCount() > 0) {
				c.moveToFirst();
				nextTime = c.getLong(0);
			}
		} 
		finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		
		return nextTime;
	}
	
	/**
	 * Refreshes only the first active ad row of the asset. Unlike refreshAdsFromCursor, it neither
	 * checks the asset's ad support value nor records the id in refreshedAssetIds.
	 */
	public final void refreshSingleAsset(int assetId) 
	{
		// -1 is the default doWork passes when "assetid" has no int value.
		if (assetId == -1)
		{
			CnCLogger.Log.error("refreshSingleAsset called with no asset id");
			return;
		} 
		
		Context context = getApplicationContext();
		ContentResolver r = context.getContentResolver();
		String clientKey = CommonUtil.getClientPackage(context);
		
		VastAdLoader loader = new VastAdLoader();
		Cursor c2 = null;
		// The asset is loaded before the ad query; it can be null when the asset row is missing.
		IEngVAsset asset = loadAsset(assetId, r, clientKey);
		try
		{
			c2 = r.query(VastAdColumns.VastAd.getContentUri(clientKey), VastAdColumns.columns, "assetid=? AND inactive=0", new String[] { Integer.toString(assetId) }, null);
			if (c2 != null && c2.getCount() > 0)
			{
				c2.moveToFirst();
				refreshAd(c2, loader, asset, r, clientKey);
			}
		} 
		finally 
		{
			if (c2 != null && !c2.isClosed()) {
				c2.close();
			}
		}
	}

	/**
	 * Dispatch order is the "adupdate" tag first, then an empty input map, then "refreshallads",
	 * then "assetid".
	 */
	@Override
	public Result doWork() {
        if (!enabled) {
            return ListenableWorker.Result.success();
        }
        Result result = Result.success();
	 	try {
	 		// Started before any branch because refreshDueAds reads its elapsed clock; the finally
	 		// block stops it on every exit path.
	 		sessionManager.start();
	 		Data data = getInputData();
	 		// Checked before the input keys because enqueueAssetUpdate also stores "assetid";
	 		// without the tag test that work would run as a single-asset VAST refresh.
	 		if (getTags().contains("adupdate")) {
	 			int assetId = data.getInt("assetid", -1);
	 			// Failing here still runs the finally block but returns before the
	 			// scheduleNextRefresh call below.
	 			if (assetId < 0) {
	 				CnCLogger.Log.warn("Missing assetId for server side ad post-download processing");
	 				// fails without scheduling the next refresh
	 				return Result.failure();
	 			}
			    processUpdatedAsset(assetId);
	 		} else {
// Each break leaves the labelled block so only one handler runs and the unrecognized-input warning
// is skipped.
FOUND:          {
	 			Map<String,Object> map = data.getKeyValueMap();
	 			// An empty map comes from the request built by scheduleNextRefresh.
	 			if (map.size() > 0) {
	 				if (map.containsKey("refreshallads")) {
	 					refreshAllAds();
	 					break FOUND;
	 				}
	 				if (map.containsKey("assetid")) {
	 					int assetId = data.getInt("assetid", -1);
	 					refreshSingleAsset(assetId);
	 					break FOUND;
	 				}
	 				CnCLogger.Log.warn("Unrecognized input data in ad refresh");
	 			}
	 			else {
	 				refreshDueAds();
	 			}
	 		}
            }
	 	} catch (Exception e) {
	 		// A caught exception turns the result into failure, but the next refresh is still
	 		// scheduled below.
	 		CnCLogger.Log.error("Error in worker for ad refresh: " + e.getMessage(), e);
	 		result = Result.failure();
	 	} finally {
	 		if (sessionManager != null) {
	 			sessionManager.stop();
	 		}
	 	}
	 	// Reached after success and after any caught exception, so the refresh chain keeps going.
	 	scheduleNextRefresh(getApplicationContext());
	 	return result;
	}
	
	/**
	 * Appends the asset id to the client's asset content uri and builds the asset from the first
	 * row. It returns null, with a warning, when no row exists; callers cast the result further to
	 * IEngVSegmentedFile as needed.
	 */
	public final IEngVAsset loadAsset(int assetId, ContentResolver r, String clientKey) {
		Uri uri = AssetColumns.AssetContentColumns.contentUri(clientKey);
		Uri finalUri = ContentUris.withAppendedId(uri, assetId);
		Cursor cursor = null;
		IEngVAsset asset = null;
		try
		{
			cursor = r.query(finalUri, AssetColumns.columns, null, null, null);
			if(cursor != null && cursor.moveToFirst()) {
				asset = (IEngVAsset)EventFactory.createSegmentedFileFromCursor(cursor);
			} else {
				CnCLogger.Log.warn("Could not find asset for refreshing related ads, skipping. Asset id: " + assetId);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return asset;
	}
	
	public final void refreshDueAds() {
		Context context = getApplicationContext();
		ContentResolver r = context.getContentResolver();
		String clientKey = CommonUtil.getClientPackage(context);
		// Cut-off for due ads, taken once; the delete below reads the clock again for its own
		// threshold.
		long currentTime = sessionManager.getElapsed();

		Cursor cursor = null;
		try
		{
			// delete any inactive ads older than two days
			CnCLogger logger = CnCLogger.Log;
			if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
				logger.debug("Removing old inactive ads");
			}
			// For example, an elapsed time of 200000000 gives a threshold of 27200000, so inactive
			// rows with a smaller modifyTime are removed. Active rows are never deleted here.
			r.delete(VastAdColumns.VastAd.getContentUri(clientKey), "inactive=1 AND modifyTime<?", 
					new String[] { Long.toString((sessionManager.getElapsed() - 172800000L)) } );

			if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
				logger.debug("Running ad refresh");
			}
            // Only active ads whose refresh time is strictly before the current time are
            // picked up.
            cursor = r.query(VastAdColumns.VastAd.getContentUri(clientKey), VastAdColumns.columns, "refreshTime<? AND inactive=0",
                    new String[] { Long.toString(currentTime) } , null);
			// Rows go to refreshAdsFromCursor, which may stop early when it meets a server-side
			// asset.
			if(cursor != null && cursor.getCount() > 0) {
				if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
					logger.debug("Refresh required on " + cursor.getCount() + " ads");
				}
				refreshAdsFromCursor(cursor, r, clientKey);
			} else {
				if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
					logger.debug("No ads to refresh at limit time " + currentTime);
				}
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Synchronized on the worker instance. A missing asset throws IllegalArgumentException, which
	 * doWork turns into failure.
	 */
	public final synchronized void processUpdatedAsset(int assetId) {
        CnCLogger logger = CnCLogger.Log;
		if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
			logger.debug("+processUpdatedAsset");
		}
	    Context context = getApplicationContext();
	    ContentResolver resolver = context.getContentResolver();
	    String clientKey = CommonUtil.getClientPackage(context);
	    IEngVSegmentedFile file = (IEngVSegmentedFile)loadAsset(assetId, resolver, clientKey);
	    if (file == null) {
	        throw new IllegalArgumentException("Invalid asset for processing server side ads");
	    }
	    // depending on the download state the asset is processed, skipped, or its updating ads are dropped
	    switch (file.getDownloadState()) {
	    // State 10, and any state not listed below, breaks out to the merge; the two breaks act
	    // the same.
	    case 10:
            break;

	    case -1:
	    case 1:
	    case 2:
	    case 15:
	        if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
	            logger.debug("-processUpdatedAsset: skipping: asset not download complete");
	        }
	        return;
	    // These states drop the pending updating segments through clearAdSegments instead of
	    // merging them.
	    case 4:
	    case 5:
	    case 6:
	    case 11:
	    case 12:
	    case 13:
	    case 14:
	    case 16:
	    case 17:
	        // the asset can't be updated, clean up any updating ads
	        clearAdSegments(file);
	        return;
	        
	    default:
            break;
	    }
		
	    // When there are no pending ads, the method changes nothing and only logs.
	    CuePackage info = (CuePackage)adStore.getCuePackage(file);
	    List<ISegment> matchingSegments;
	    List<ISegment> updatedAdSegments;
	    if (!(info.getPendingAds().isEmpty())) {
			if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
				logger.debug("+processUpdatedAsset: updating ads exist");
			}
            // fetch the existing ad segments so the updated ad info can be copied over them
            matchingSegments = file.queryAllSegments(context, "containsAd=1", new String[] {});
            
            // Counted before deciding how to merge, because the per-segment swap needs one
            // updating segment for each existing ad segment.
            int updatingCount = file.countSegments(context, "containsAd=2", new String[] {});
            
            // if the counts match, copy the updating segments over the existing ones one by one,
            // otherwise replace the complete set of segments
            if (matchingSegments.size() == updatingCount) {
				if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
					logger.debug("+processUpdatedAsset: swapping individual ads");
				}
                // Pairing is by list position: the i-th updating segment is copied over the i-th
                // existing ad segment, so the row order of both queries decides the pairs.
                updatedAdSegments = file.queryAllSegments(context, "containsAd=2", new String[] {});
                int totalMarked = 0;
                int errorCount = 0;
                for (int i = 0 ; i < updatingCount ; ++i) {
                    SegmentRecord newCopy = (SegmentRecord)updatedAdSegments.get(i);
                    SegmentRecord mainCopy = (SegmentRecord)matchingSegments.get(i);
                    // Segments with index 10 are tallied, and those also in state 2 count as
                    // errors. For example, 50 downloaded segments and 3 tallied copies, 1 of them
                    // in state 2, set the segment count to 47 and the retry limit to the last
                    // segment index minus 1.
                    if (newCopy.getIndex() == 10) {
                        ++totalMarked;
                        if (newCopy.getState() == 2) {
                            ++errorCount;
                        }
                    }
                    mainCopy.saveTo(context, newCopy);
                }
                file.setSegmentCount(file.getDownloadedSegmentCount(context)-totalMarked);
                file.setRetryLimit(file.getLastSegmentIndex() - errorCount);

                // delete the updating segments
                file.deleteSegments(context, "containsAd=2", new String[]{ });
            } else {
				if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
					logger.debug("+processUpdatedAsset: swapping complete manifest");
				}
                // delete the main segments and keep the updating segments in their place

				int totalMarked = file.countSegments(context, "containsAd=2 AND isRaw=0", null);
				int failedCount = file.countSegments(context, "containsAd=2 AND fileType=2 AND isRaw=0", new String[] {});
				// Both counts are taken before the update below rewrites containsAd=2 to 0, after
				// which these selections would match nothing.
				file.setSegmentCount(totalMarked);
				file.setRetryLimit(failedCount);

                // Removes every segment not marked updating, including non-ad segments, so the
                // updating set becomes the file's whole segment list.
                file.deleteSegments(context, "containsAd!=2", new String[]{ });

                ContentValues values = new ContentValues();
                values.put("containsAd", 0);
                // only touch the segments belonging to this file
                Uri uri = Uri.parse(FragmentColumns.fragmentParentUri(clientKey) + file.getUniqueKey());
                // Clearing the marker turns the kept segments into ordinary ones, so a later call
                // finds no updating segments left.
                resolver.update(uri, values, "containsAd=2", null);
                
                // apply the cue markers to the remaining segments
                CueSegmenter adMerger = new CueSegmenter();
                // Re-applies the pending cue package's markers, since the kept segments lost their
                // ad flag above.
                adMerger.applyCuesToSegments(info, file, context);
                
            }

            // Promotes the pending ads after either merge path; clearAdSegments calls
            // retirePendingAds instead.
            info.advanceAds();
	    }

		CnCLogger endLogger = CnCLogger.Log;
		if (endLogger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
			endLogger.debug("-processUpdatedAsset");
		}
	}
	
	/**
	 * Walks every row of the cursor, skipping assets already in refreshedAssetIds. A missing asset
	 * pushes its ad back. Ad support 1 hands the asset to refreshServerAds, ad support 2 reloads
	 * the ad row, and any other value only warns. One VastAdLoader is created lazily and shared by
	 * all rows.
	 */
	public final void refreshAdsFromCursor(Cursor matchAdCursor, ContentResolver r, String clientKey) {
		IEngVAsset asset = null;
		VastAdLoader loader = null;
		// assets already refreshed in this run are skipped
		boolean moreAds = matchAdCursor.moveToFirst();
		while (moreAds) {
			int assetId = matchAdCursor.getInt(matchAdCursor.getColumnIndex("assetid"));
			if(!refreshedAssetIds.contains(assetId)) {
				asset = loadAsset(assetId, r, clientKey);
				if (asset == null) {
					if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
						CnCLogger.Log.info("Skipping ad refresh - missing asset");
					}
					// push the ad back for six hours
					DaiSegment ad = new DaiSegment(matchAdCursor);
					// The DaiSegment is built from the current row, so only that ad moves; for
					// example, a refreshTime of 1000000 becomes 22600000.
					ad.setRefreshTime(ad.getRefreshTime() + 21600000L);
					ad.save();
					moreAds = matchAdCursor.moveToNext();
				} else {
				    // Ad support 1 hands the asset to the server ad refresh and stops the loop, so
				    // remaining cursor rows are left for a later run.
				    if (asset.getAdSupport() == 1) {
				        // An exception from refreshServerAds, such as the missing-url case, is not
				        // caught here and ends the whole run.
				        refreshServerAds(asset, clientKey);
				        moreAds = false;
				    } else if (asset.getAdSupport() != 2) { 
				        CnCLogger.Log.warn("Skipping ad refresh - associated with asset which is not marked for ads");
				        // The refresh time is left as is, so this row is picked up again on the
				        // next due run.
				        moreAds = matchAdCursor.moveToNext();
				    } else {
				        if (loader == null) {
		                    loader = new VastAdLoader();
		                }
						refreshAd( matchAdCursor, loader, asset, r, clientKey);
						// Recorded only after refreshAd, so later rows of the same asset in this
						// instance are skipped.
						refreshedAssetIds.add(Integer.valueOf(assetId));
				        moreAds = matchAdCursor.moveToNext();
				    }
				}
			} else {
				moreAds = matchAdCursor.moveToNext();
			}
		}
	}

	/**
	 * Reads the ad's _id and url from the cursor's current row, so the caller must position the
	 * cursor first. The listener only logs; any change to the stored ad happens inside the loader.
	 */
	public final void refreshAd(Cursor c, final VastAdLoader loader, IEngVAsset asset, ContentResolver resolver, String clientKey) {
		// refresh ad
		try {
			final int adId = c.getInt(c.getColumnIndex("_id"));
			String adUrl = c.getString(c.getColumnIndex("url"));
			URL url = new URL(adUrl);

			final CnCLogger logger = CnCLogger.Log;
			if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
				logger.debug("Refreshing ad for asset id: " + asset.getType() + " on url " + adUrl + " with ad id: " + adId );
			}
			// The asset is passed through to the loader together with the parsed url.
			loader.loadSync(url, asset, new VastAdLoader.VastLoadListener() {
	
				@Override
				public void onSuccess(URL uri, IEngVAsset asset, List<Object> response) {
					if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
						logger.debug("Refreshing ad complete: " + adId);
					}
				}
	
				@Override
				public void onError(int error, String message, IEngVAsset asset) {
					if (logger.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
						logger.debug("Refreshing ad error: " + adId + " : " + message);
					}
				}
			});
		} catch (MalformedURLException e) {
			// push the ad back for six hours if we can't encode the url
			CnCLogger.Log.warn("Skipping ad refresh - malformed ad url", e);
			// Built from the same cursor row as the failed url, so only that ad is pushed back six
			// hours.
			DaiSegment ad = new DaiSegment(c);
			ad.setRefreshTime(ad.getRefreshTime() + 21600000L);
			ad.save();
		}
	}

	/**
	 * Re-parses the asset's manifest and rebuilds or swaps its ad segments, then resets the
	 * download entry so the queue sees the change. It returns early when updated ads are still
	 * pending and throws when the cue package has no usable url.
	 */
	public final void refreshServerAds(final IEngVAsset asset, String clientKey) {
	    CuePackage info = (CuePackage)adStore.getCuePackage(asset);
	    
	    if (!(info.getPendingAds().isEmpty()))
	    {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("Not refreshing server ads as existing updated ads exist for asset " + asset.getAssetId());
            }
            // queue up a process asset ad so it will eventually be cleaned up.
            enqueueAssetUpdate(asset.getType());
            return;
	    }
	    // parse the asset's manifest again and update its ad segments
        URL assetUrl = null;
        try {
            // The cue package's asset id is used as the manifest url; an empty or malformed value
            // leaves assetUrl null.
            if (!(TextUtils.isEmpty(info.getAssetId())))
                assetUrl = new URL(info.getAssetId());
        } catch (MalformedURLException e1) {}

        if (assetUrl == null) {
            // without a url we cannot proceed
            asset.setAdSupport(0);
            contentManager.updateAssetInfo(asset);
            throw new IllegalArgumentException("Asset missing url, cannot be refreshed");
        }

	    IEngVSegmentedFile segmentedFile = (IEngVSegmentedFile)asset;

        CueSegmenter adMerger = new CueSegmenter();
	    HLSAssetBuilder builder = new HLSAssetBuilder();
	    builder.setAssetId(asset.getAssetId());
        builder.setName(asset.getDescription());
        // ServerAdRefresher reads offlinePinned and getPriority() from these params when it builds
        // the parsed file in onTagged.
        builder.setOfflinePinned(segmentedFile.isSegmented());
        builder.setPriority((int)segmentedFile.getTotalSize());
        builder.setCacheable(false);
        HLSAssetBuilder.HLSAssetParams params = builder.build();
        ManifestParserBase.ParseState state = new ManifestParserBase.ParseState(params, segmentedFile.getBaseDirectory());

        // The settings object is both the codec and language filter and the stream queue;
        // fetchPlaylist sends nested playlists back through it with this same parser.
        ServerAdRefresher refresher = new ServerAdRefresher(state, segmentedFile, contentManager, adMerger, info, settings);
        settings.enqueueStream(refresher, assetUrl, 2, null, null);
        
        // Blocks this worker thread until the latch is released by onTagged after the last queued
        // playlist or by onDeletionError, or until 120 seconds pass. The error callback also
        // releases it, so true means parsing ended rather than that it succeeded.
        if (refresher.awaitCompletion()) {
            Context context = getApplicationContext();
            // Cue package filled by the fresh parse; if neither it nor the stored package has ads,
            // nothing is changed.
            CuePackage parsedInfo = state.observer;
            if (parsedInfo.getAds().size() > 0 || info.getAds().size() > 0) {
                // replace the ad segments only when the matching old and new ad segments agree
                boolean replaceAdSegments = false;
                // Segments are swapped in place only when the cue points matched in onReport, the
                // segment counts agree and every pair at the same position has the same index;
                // otherwise the full structure is rebuilt.
                if (refresher.hasMatchingSegments()) {
                    List<ISegment> matchingSegments = segmentedFile.queryAllSegments(context, "containsAd=1", new String[] {});
                    List<SegmentRecord> updatedAdSegments = refresher.getNewSegments();
                    if (matchingSegments.size() == updatedAdSegments.size()) {
                        replaceAdSegments = true;
                        for (int i = 0; i < matchingSegments.size(); i++) {
                            SegmentRecord oldSegment = (SegmentRecord)matchingSegments.get(i);
                            SegmentRecord newSegment = updatedAdSegments.get(i);
                            if (oldSegment.getIndex() != newSegment.getIndex()) {
                                replaceAdSegments = false;
                                break;
                            }
                        }
                    }
                }

                parsedInfo.setMultiAllowed(true);
                parsedInfo.setPriority(segmentedFile.getType());
                parsedInfo.refreshAds();
                if (!replaceAdSegments) {
                    // recreate the entire segments structure
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.debug("Recreating full asset on update as new ad segments do not match old ad segments");
                    }
                    // Every tag collected in onTagged is linked to the file, replacing its segment
                    // layout rather than just its ad segments.
                    List<DeletionTag> tags = ServerAdRefresher.getParsedSegments(refresher);
                    for (DeletionTag tag : tags) {
                        segmentedFile.linkSegments(context, tag);
                    }
                } else {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.debug("Replacing ad segments in update");
                    }
                    List<SegmentRecord> newSegments = refresher.getNewSegments();
                    if (newSegments.size() > 0) {
                        for (SegmentRecord record : newSegments) {
                            // Replacement segments are marked playable before saving, since they
                            // come straight from the parse.
                            record.setPlayable(true);
                            segmentedFile.saveSegments(record, context);
                        }
                    }
                }

                // Copies the new expiry into the stored package before saving it.
                info.setExpiry(parsedInfo.getExpiry());
                info.refreshAds();
                // asset has been updated. have the cache update the queued file
                
                segmentedFile.setSize(0);
                segmentedFile.setPaused(true);
                segmentedFile.setStatus2(0);

                try {
                    ContentResolver resolver = context.getContentResolver();
                    // The file row is addressed by getType() under the queue's content uri; a
                    // count other than 1 is only logged.
                    Uri fileUri = ContentUris.withAppendedId(contentManager.getQueue2().getContentUri(), segmentedFile.getType());
                    int result = resolver.update(fileUri, segmentedFile.toContentValues(), null, null);
                    if (result != 1 && CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.info("Could not update file on ad refresh");
                    }
                } catch (Exception e) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.debug("Failed to update file on ad refresh, " + e.getMessage());
                    }
                }

                // Runs even if the row update failed or threw, since that exception is only
                // logged.
                contentManager.getQueue2().updateFromDownloader(segmentedFile, false);
            }
        } else {
            CnCLogger.Log.warn("Could not complete server ad refresh, retry later");

            // retry in six hours
            info.setExpiry(info.getExpiry() + 21600000L);
            info.refreshAds();
        }
	}

    /**
     * Applies the same index-10 and state-2 tally as the swap path in processUpdatedAsset, without
     * copying any segment. It then deletes the updating segments and retires the pending ads; with
     * no pending ads it does nothing.
     */
    public final void clearAdSegments(IEngVSegmentedFile file) {
        Context context = getApplicationContext();
        CuePackage info = (CuePackage)adStore.getCuePackage(file);
        if (!(info.getPendingAds().isEmpty()))
        {
            List<ISegment> updatingSegments = file.queryAllSegments(context, "containsAd=2", new String[] {});
            int adSegments = updatingSegments.size();
            int totalMarked = 0;
            int errorCount = 0;
            for (int i = 0 ; i < adSegments ; ++i) {
                SegmentRecord newCopy = (SegmentRecord)updatingSegments.get(i);
                if (newCopy.getIndex() == 10) {
                    ++totalMarked;
                    if (newCopy.getState() == 2) {
                        ++errorCount;
                    }
                }
            }
            file.setSegmentCount(file.getDownloadedSegmentCount(context)-totalMarked);
            file.setRetryLimit(file.getLastSegmentIndex() - errorCount);
            file.deleteSegments(context, "containsAd=2", new String[]{ });
            info.retirePendingAds();
        }
    }
	
	/**
	 * Selects every active ad whatever its refresh time, but still goes through
	 * refreshAdsFromCursor, so its asset skipping and early stop at a server-side asset apply.
	 */
	public final void refreshAllAds() {
		Context context = getApplicationContext();
		ContentResolver r = context.getContentResolver();
		String clientKey = CommonUtil.getClientPackage(context);
		VastAdLoader loader = new VastAdLoader();
		Cursor cursor = null;
		try
		{
			cursor = r.query(VastAdColumns.VastAd.getContentUri(clientKey), VastAdColumns.columns, "inactive=0", null, null);
			if(cursor != null && cursor.getCount() > 0) {
				refreshAdsFromCursor(cursor, r, clientKey);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Parser that re-reads a server-side ad manifest while a caller waits on awaitCompletion.
	 * onReport gathers cue points and compares them with the stored package, and onTagged collects
	 * playlist tags and the segments that fall in those cue points.
	 */
	public static class ServerAdRefresher extends ManifestParserBase {
        /**
         * Count of one, so the first release from onTagged or onDeletionError ends the wait.
         */
        public CountDownLatch completionLatch = new CountDownLatch(1);
        public final IEngVSegmentedFile file;
        public final ManifestBuilderCallback delegate;
        public final CueSegmenter adMerger;
        public final CuePackage expectedInfo;
        /**
         * Holds cue points reported by the parse plus gap fills from fillGaps; it is never
         * cleared, so each onReport call adds to it.
         */
        public List<IServerDAICuePoint> cuePoints;
        /**
         * Segments inside the cue points, used by refreshServerAds for the in-place swap.
         */
        public List<SegmentRecord> newSegments;
        /**
         * Every tag seen, used by refreshServerAds when the full structure is rebuilt.
         */
        public List<DeletionTag> parsedSegments;
        public boolean segmentsMatch;
        
        public ServerAdRefresher(ManifestParserBase.ParseState state, IEngVSegmentedFile file, SegmentedAssetManager contentManager, CueSegmenter adMerger, CuePackage expectedInfo, ManifestBuilderCallback delegate) { 
            super(state);

            this.file = file;
            this.delegate = delegate;
            this.adMerger = adMerger;
            this.expectedInfo = expectedInfo;
            this.cuePoints = new ArrayList<IServerDAICuePoint>();
            this.newSegments = new ArrayList<SegmentRecord>();
            this.parsedSegments = new ArrayList<DeletionTag>();
            this.segmentsMatch = false;
        }
        
        /**
         * Static accessor returning the raw list that refreshServerAds iterates as DeletionTag.
         */
        public static List getParsedSegments(ServerAdRefresher r) {
            return r.parsedSegments;
        }

        @Override
        public void onDeletionError(int error, String reason) {
            // Releases the waiting worker on error, so awaitCompletion returns true in this case
            // too.
            completionLatch.countDown();
        }

        @Override
        public void onReport(CuePackage p) {
            // get any cue points
            super.onReport(p);
            cuePoints.addAll(p.getCuePoints());
            collectMatchingCues();
            int index = 0;
            // Comparison is by position, so it relies on cuePoints being sorted by
            // collectMatchingCues and on the stored order. Gap fills count toward the size, so any
            // fill added makes the sizes differ unless the counts happen to balance.
            if (cuePoints.size() == expectedInfo.getCuePoints().size()) {
                // the segments match when every cue point has the same start time and duration
                segmentsMatch = true;
                while (index < cuePoints.size()) {
                    IServerDAICuePoint server = cuePoints.get(index);
                    IServerDAICuePoint local = expectedInfo.getCuePoints().get(index);
                    
                    segmentsMatch = (server.getStartTime() == local.getStartTime()) && (server.getDuration() == local.getDuration());
                    if(!segmentsMatch)
                        break;
                    ++index;
                }
            }
        }

        @Override
        public void onTagged(DeletionTag tag) {
            parsedSegments.add(tag);
            // The parsed file is created once, from the original file's identity and paths, and
            // reused for later tags through the shared parse state.
            IEngVSegmentedFile parsedFile = state.segmentedFile;
            if (parsedFile == null) {
                parsedFile = VirtuosoSegmentedFile.createSegmentedFile(file.getAssetId(), file.getDescription(), state.params.offlinePinned, file.getSegmentPath(), file.getKeyId());
                state.segmentedFile = parsedFile;
            }
            List<ISegment> parsed = parsedFile.fetchSegments(tag, state.params.getPriority(), state.manifestUrl);
            // Only segments falling inside the collected cue points are kept for the swap path.
            List<SegmentRecord> matched = adMerger.segmentsInCues(cuePoints, parsed);
            if ((matched != null) && (matched.size() > 0)) 
                newSegments.addAll(matched);
            // When no playlist remains queued, this was the last tag and the waiting worker is
            // released.
            if (!processNextQueued()) {
                completionLatch.countDown();
            }
            
        }

        @Override
        public boolean isCodecAllowed(String mimeType) {
            return delegate.isCodecAllowed(mimeType);
        }

        @Override
        public boolean isGroupAllowed(String groupId, boolean isVideo) {
            // Group ids are filtered through the delegate's language check.
            return delegate.isLanguageAllowed(groupId, isVideo);
        }
        
        @Override
        public void reportError(ISegmentedAssetFromParserObserver delegate, IEngVSegmentedFile file, int error, String message, boolean failedAsset, boolean shouldReport) {
        }

        @Override
        public void fetchPlaylist(ManifestParserBase.ParseState state, URL url, int flags, String groupId, Object references) {
            // Nested playlists are queued on the delegate with this parser, so their callbacks
            // return to this instance.
            delegate.enqueueStream(this, url, flags, groupId, references);
        }

        /**
         * Returns a zero-length point at 0 for an empty list and the single element for one.
         * Otherwise it sorts the list in place by start time and starts from the earliest point;
         * each later point that overlaps the growing span extends it, and the rest are ignored.
         */
        public final CuePoint mergeCuePoints(List<IServerDAICuePoint> info) {
            
            if (info.size() <= 1) {
                if (info.isEmpty()) 
                    return new CuePoint(0l, 0l);
                else 
                    return (CuePoint)info.get(0);
            }
            
            sortCuePoints(info);
            
            IServerDAICuePoint earliest = info.get(0);
            CuePoint merged = new CuePoint(earliest.getStartTime(), earliest.getDuration());
            
            for (int i = 1 ; i < info.size() ; ++i) {
                IServerDAICuePoint test = info.get(i);
                if (merged.overlaps(test)) {
                    merged.extendTo(test.getStartTime(), test.getDuration());
                }
            }
            return merged;
        }

        /**
         * Adds cue points for the parts of the request not covered by the sorted matches. For
         * example, a request from 0 to 100 with matches spanning 10–30 and 50–70 adds (0,10),
         * (30,20) and (70,30). The matches themselves are not added, and the loop stops once a
         * match reaches the request's end.
         */
        public final void fillGaps(List<IServerDAICuePoint> matches, IServerDAICuePoint request) {
            long start = request.getStartTime();
            long end = request.getEndTime();
            sortCuePoints(matches);
            for (int i = 0 ; i < matches.size() ; ++i) {
                IServerDAICuePoint test = matches.get(i);
                if (test.getStartTime() > start) {
                    CuePoint gapFill = new CuePoint(start, test.getStartTime() - start);
                    cuePoints.add(gapFill);
                }
                // Moves the cursor to the match's end, so a match starting before the request
                // start adds no gap.
                start = test.getEndTime();
                if (test.getEndTime() >= end) 
                    break;
            }
            if (start < end) {
                cuePoints.add(new CuePoint(start, (end-start)));
            }
        }
        
        public boolean hasMatchingSegments() {
            return segmentsMatch;
        }
        
        public List<SegmentRecord> getNewSegments() {
            return newSegments;
        }
        
        public final void sortCuePoints(List<IServerDAICuePoint> info) {
            // Orders by start time ascending, in place; points with equal start times compare as
            // equal.
            Collections.sort(info, new Comparator<IServerDAICuePoint>() {
                @Override
                public int compare(IServerDAICuePoint lhs, IServerDAICuePoint rhs) {
                    return Float.compare(lhs.getStartTime(), rhs.getStartTime());
                }
                
            });
        }
        
        /**
         * Returns false on timeout or interrupt; the caller treats both as a failed refresh and
         * retries six hours later.
         */
        public boolean awaitCompletion() {
            boolean result = false;
            try {
                result = completionLatch.await(120, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.debug("Wait on ad refresh failed: " + e.getMessage());
                }
            }
            return result;
        }

        /**
         * For each expected cue point, walks the parsed cue points that overlap it in order. Once
         * a single point or the merged span equals the expected start and duration, that cue
         * counts as matched. Otherwise the uncovered parts of the expected span are added through
         * fillGaps. The result is sorted so onReport can compare by position.
         */
        public final void collectMatchingCues() {
            List<IServerDAICuePoint> allCuePoints = state.observer.getCuePoints();
            List<IServerDAICuePoint> matchedCuePoints = new ArrayList<IServerDAICuePoint>();
            
            for (IServerDAICuePoint info : expectedInfo.getCuePoints()) {
                CuePoint cuePoint = (CuePoint)info;
                // Reused for each expected cue point, so only points overlapping that cue are
                // merged or used for gaps.
                matchedCuePoints.clear();
                boolean matched = false;
                
                for (IServerDAICuePoint iInfo : allCuePoints) {
                    if (!cuePoint.overlaps(iInfo)) {
                        continue;
                    }
                    CuePoint oCuePoint = (CuePoint)iInfo;
                    matchedCuePoints.add(oCuePoint);
                    if (matchedCuePoints.size() > 1) {
                        // With two or more overlaps the merged span is compared, since several
                        // parsed points may together cover one expected cue.
                        oCuePoint = mergeCuePoints(matchedCuePoints);
                    }
                    if ((oCuePoint.getStartTime() == cuePoint.getStartTime()) && (oCuePoint.getDuration() == cuePoint.getDuration())) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) 
                    fillGaps(matchedCuePoints, cuePoint);
            }
            sortCuePoints(cuePoints);
        }
	}
}
