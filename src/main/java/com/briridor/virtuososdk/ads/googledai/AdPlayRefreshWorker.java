/*
 * Marks a played ad as due for refresh and then triggers the general ad refresh. scheduleRefresh
 * hands the ad id, asset id and delay to a background task. That task skips the ad if unfinished
 * work tagged with its id already exists, and otherwise enqueues a delayed one-time request for
 * this worker. When that request runs, doWork writes the ad's new refreshTime through the content
 * provider and, on a single-row update, calls AdRefreshWorker.resetRefreshTimes. The per-ad tag
 * shared by hasPendingRefresh and the enqueue step keeps an ad from being queued twice.
 */
package com.briridor.virtuososdk.ads.googledai;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.ads.AdRefreshWorker;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.backplane.store.VastAdColumns;
import app.client.ClientBuilder;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Worker that sets the refresh time of a played ad to shortly after now and then triggers the ad refresh.
 * Requests are tagged per ad so that an ad is only flagged for refresh once while a request is pending.
 */

public class AdPlayRefreshWorker extends Worker {
    /**
     * Read from SDK settings when the worker is built; when false, doWork returns success without
     * touching the ad.
     */
    public boolean enabled;

    public AdPlayRefreshWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        enabled = CommonUtil.getSdkSettings().adSupportEnabled;
    }

    /**
     * Ids are widened to long so all three values fit the task's single Long varargs parameter;
     * the task unpacks them by position.
     */
    public static void scheduleRefresh(int adid, int assetid, long delay) {
        ScheduleRefreshTask task = new ScheduleRefreshTask();
        Long[] input = new Long[3];
        input[0] = (long)adid;
        input[1] = (long)assetid;
        input[2] = delay;
        task.execute(input);
    }

    /**
     * Runs off the calling thread because hasPendingRefresh blocks on a WorkManager future.
     */
    public static class ScheduleRefreshTask extends AsyncTask<Long, Void, Void> {
        @Override
        public Void doInBackground(Long... params) {
            WorkManager workManager = WorkManager.getInstance();
            int adid = params[0].intValue();
            int assetid = params[1].intValue();
            long delay = params[2];
            // Same tag format as hasPendingRefresh, e.g. ad 42 gives adreset42; it is added to the
            // request below so later checks find it.
            String tag = "adreset" + Integer.toString(adid);
            if ( AdPlayRefreshWorker.hasPendingRefresh(adid)
                    ) {
                if ( CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG ) ) {
                    CnCLogger.Log.debug("adid already flagged for refresh");
                }
                return null;
            }

            // A zero or negative delay becomes one second, e.g. scheduleRefresh(5, 7, 0) enqueues
            // with a 1000 ms initial delay.
            if ( delay <= 0 ) {
                delay = 1000;
            }

            if ( CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG ) ) {
                CnCLogger.Log.debug("Adding refresh task for asset " + assetid +  " and ad " + adid + " with delay " + delay);
            }

            Constraints.Builder cb = new Constraints.Builder();
            cb.setRequiresBatteryNotLow(true);
            Constraints constraints = cb.build();
            Data.Builder db = new Data.Builder();
            db.putInt("adid", adid);
            db.putInt("assetid", assetid);
            Data data = db.build();
            OneTimeWorkRequest.Builder rb = new OneTimeWorkRequest.Builder(AdPlayRefreshWorker.class);
            rb.setInitialDelay(delay, TimeUnit.MILLISECONDS);
            rb.setConstraints(constraints);
            rb.setInputData(data);
            // The shared tag groups every refresh request; the per-ad tag is the one
            // hasPendingRefresh looks up.
            rb.addTag("adreset");
            rb.addTag(tag);
            OneTimeWorkRequest workRequest = rb.build();

            workManager.enqueue(workRequest);

            return null;
        }
    }

    /**
     * True only if some work under the ad's tag is enqueued, blocked or running; succeeded, failed
     * or cancelled work does not count. Any exception from the lookup is logged and reported as no
     * pending work.
     */
    public static boolean hasPendingRefresh(int adid) {
        boolean pendingWork = false;
        String tag = "adreset" + Integer.toString(adid);
        try {
            WorkManager workManager = WorkManager.getInstance();
            List<WorkInfo> statuses = workManager.getWorkInfosByTag(tag).get();
            if (statuses.size() > 0) {
                for (WorkInfo status : statuses) {
                    WorkInfo.State state = status.getState();
                    if ( !state.isFinished() ) {
                        pendingWork = true;
                        break;
                    }
                }
            }
        }
        catch (Exception e ) {
            if ( CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG ) ) {
                CnCLogger.Log.debug("Exception while checking for existing ad play refresh work items", e);
            }
        }

        return pendingWork;
    }


    @Override
    @NonNull
    public Result doWork() {
        if ( !enabled ) {
            return Result.success();
        }

        // Failure is the default, so missing ids (read as -1), a zero or negative id, or an update
        // that does not hit exactly one row all end in failure.
        Result result = Result.failure();

        Data data = this.getInputData();
        int adid = data.getInt("adid", -1);
        int assetid = data.getInt("assetid", -1);

        if ( adid > 0 && assetid > 0 ) {
            //set this ad's refresh time to one second from now
            ContentValues values = new ContentValues();
            // The time base is the elapsed value from a freshly built client, not wall-clock time.
            values.put("refreshTime", new ClientBuilder().build().getElapsed() + 1000);

            try {
                Context context = this.getApplicationContext();

                Uri adUri = ContentUris.withAppendedId(VastAdColumns.VastAd.getContentUri(
                        CommonUtil.getClientPackage(context)), adid);
                ContentResolver resolver = context.getContentResolver();
                int rows = resolver.update(adUri, values, null, null);
                if (rows == 1) {
                    result = Result.success();
                    if ( CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG ) ) {
                        CnCLogger.Log.debug("Updating ad refresh time for adid " + adid + " to now");
                    }

                    // Called only after exactly one row was updated.
                    AdRefreshWorker.resetRefreshTimes(context);
                } else {
                    CnCLogger.Log.warn("Update failed on updating refresh time, rows updated: " + rows);
                }
            } catch (Exception e) {
                CnCLogger.Log.warn("Error while updating ad refresh time " + e.getMessage());
                result = Result.failure();
            }
        }

        return result;
    }
}
