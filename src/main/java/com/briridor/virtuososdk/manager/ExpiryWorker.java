package com.briridor.virtuososdk.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.utility.CommonUtil;

import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkManager;

import app.download.cleanup.PermissionChecker;
import app.backplane.store.AssetColumns;
import sdk.internal.core.data.asset.store.AssetStoreUris;
import app.download.api.PlaybackTimer;
import app.download.api.SegmentedAssetManager;

import java.util.concurrent.TimeUnit;

import static com.briridor.virtuososdk.utility.logger.CnCLogger.Log;

/**
 * @exclude
 */
public class    ExpiryWorker extends VirtuosoBaseWorker
{
    /**
     * Projection shared by all three queries. Every column read with getColumnIndex must appear
     * here; a missing name gives index -1 and the read fails.
     */
    public static final String[] expiryColumns = {
            "_id",
            "errorType",
            "uuid",
            "completeTime",
            "firstPlayTime",
            "ead",
            "eap",
            "startWindow",
            "endWindow",
            "expectedSize",
            "contentLength",
            "filePath",
            "downloadPermissionCode",
            "assetId"
    };
    /**
     * Static, so every worker in the process shares it, and it starts at 0 in a new process. It
     * holds the timer's getDuration() value, the same base that scheduleNextExpiry compares with
     * lastExpiryRun + 10*60.
     */
    public static long lastExpiryRun = 0;
    public ContentResolver contentResolver;

    public ExpiryWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Method finds the earliest expiry time of non deleted content which has an end window or an expiry after download or
     * after first play.  The content is read from the DB in pages of 250 entities.
     *
     * @param authority    - String which is the authority
     * @param cr           - ContentResolver
     * @param now          - Long representing the current time
     *
     * @return     - Long time of next expiry plus a two second margin, or Long.MAX_VALUE if none found
     */
    public static long getNextExpiry(String authority, ContentResolver cr, long now) {
        // Long.MAX_VALUE means no expiry was found, and scheduleNextExpiry checks for exactly that
        // value.
        long result = Long.MAX_VALUE;
        Uri uri = AssetColumns.AssetContentColumns.contentUri(authority);
        int pageSize = 250;
        int last = 0;
        String filter = "errorType<>11 AND (" +
                "endWindow<" + Long.MAX_VALUE + " OR " +
                "(eap>= 0 AND firstPlayTime> 0) OR " +
                "(ead>= 0 AND completeTime> 0))";
        String ext = "";
        Cursor c = null;
        // Paging is done through the sort clause: "_id LIMIT offset, 250". Ordering by _id keeps
        // the offsets on a fixed order.
        String sortOrder = ext + "_id" + " LIMIT " + last + ", " + pageSize;
        try {
            c = cr.query(uri, expiryColumns, filter, null, sortOrder);

            // A page with no rows ends the scan. If the query returns null, the loop never runs
            // and MAX_VALUE comes back.
            while (c != null && c.getCount() > 0) {
                // A new cursor sits before its first row, so it has to be moved onto row 0 before
                // it is read.
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    long complete = c.getLong(c.getColumnIndex("completeTime"));
                    long accessed = c.getLong(c.getColumnIndex("firstPlayTime"));
                    long exp = PermissionChecker.computeExpiry(
                            c.getLong(c.getColumnIndex("ead")),
                            c.getLong(c.getColumnIndex("eap")),
                            c.getLong(c.getColumnIndex("endWindow")),
                            complete,
                            accessed);
                    if (exp < result) {
                        result = exp;
                    }
                    c.moveToNext();
                }


                last += pageSize;
                sortOrder = ext + "_id" + " LIMIT " + last + ", " + pageSize;
                c.close();
                // Cleared before the next query so that, if that query throws, finally does not
                // see the cursor that was just closed.
                c = null;
                c = cr.query(uri, expiryColumns, filter, null, sortOrder);
            }
        } catch (SecurityException s) {
            // Only SecurityException is caught. The smallest expiry found before it was thrown is
            // still returned.
            Log.warn("Security exception in nextExpiry");
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }

        if (result < Long.MAX_VALUE) {
            // Add a margin of 2 seconds to the expiry.
            result = result + 2;
            if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) Log.debug("Found next content expiry of " + Long.toString(result));
        }

        return result;
    }

    /**
     *
     * Method attempts to discover the time for the next start window for all content, so that a job can be scheduled for
     * the soonest one.
     *
     * @param authority    - String which is the authority
     * @param contentManager    - SegmentedAssetManager which is the content manager
     * @param cr     - ContentResolver
     * @param now   - Long representing the current time
     * @return the next start window after now plus a five second margin, or Long.MAX_VALUE if none found.   Note that this method
     * will result in a notification for content changed if we detect content whose start window has already been reached.
     */
    public static long getNextStartWindow(@NonNull String authority, SegmentedAssetManager contentManager, ContentResolver cr, long now) {
        long result = Long.MAX_VALUE;
        Uri uri = AssetColumns.AssetContentColumns.contentUri(authority);
        int pageSize = 250;
        int last = 0;
        // Start windows up to 10 units before now still match, so content whose window has just
        // opened is seen and its list is notified.
        String filter = "errorType<>11 AND startWindow<>creationTime AND startWindow>" + (now-10);

        String sortOrder = "startWindow ASC LIMIT " + last + ", " + pageSize;
        Cursor c = null;
        boolean shouldNotify = false;
        boolean pendingNotify = false;
        boolean expiredNotify = false;
        try {
            c = cr.query(uri, expiryColumns, filter, null, sortOrder);

            boolean searching = true;
            // Rows come in ascending startWindow order. The first start after now is therefore the
            // minimum, and the search stops there. Rows after it are never looked at.
            while (c != null && c.getCount() > 0 && searching) {
                c.moveToFirst();
                while (!c.isAfterLast() && searching) {
                    long start = c.getLong(c.getColumnIndex("startWindow"));
                    int status = c.getInt(c.getColumnIndex("errorType"));
                    // errorType picks which list gets the change notice: 0 goes to pending, 10 to
                    // expired, and any other value to the queue.
                    if (start <= now) {
                        // Start window already reached: note which list has to be refreshed.
                        if (status == 0) {
                            pendingNotify = true;
                        }
                        else if (10 == status) {
                            expiredNotify = true;
                        }
                        else {
                            shouldNotify = true;
                        }
                    }
                    if (start > now && start < result) {
                        result = start;
                        searching = false;
                    }
                    c.moveToNext();
                }

                if (searching) {
                    last += pageSize;
                    sortOrder = "startWindow ASC LIMIT " + last + ", " + pageSize;
                    c.close();
                    c = null;
                    c = cr.query(uri, expiryColumns, filter, null, sortOrder);
                }
            }
        } finally {
            if(c != null && !c.isClosed())
                c.close();
        }

        if(result < Long.MAX_VALUE){
            // Example: a start window at 2000 returns 2005.
            result = result + 5;
            if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) Log.debug("Found next start window of " + result + " will ret " + Long.toString(result) + "current time is: " + now);
        }
        if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) Log.debug("will notify queue: " + shouldNotify + " downloaded: " + expiredNotify + " deferred: " + pendingNotify);
        // Each notification is sent at most once per call, however many rows set its flag.
        if (shouldNotify || expiredNotify || pendingNotify)
        {
            if (shouldNotify)
            {
                cr.notifyChange(contentManager.getQueue().getContentUri(), (ContentObserver)null);
            }
            if (pendingNotify)
            {
                cr.notifyChange(contentManager.getPendingAssets().getContentUri(), (ContentObserver)null);
            }
            if (expiredNotify)
            {
                cr.notifyChange(contentManager.getExpiredAssets().getContentUri(), (ContentObserver)null);
            }
        }


        return result;
    }

    /**
     * Checks for the next expiry date of content and for the next start window, and schedules the expiry work for the sooner
     * of the two.  The work is never scheduled sooner than 10 minutes after the last expiry run.  If both dates are in the past
     * and 10 minutes have passed since the last run, the expiry work is run at once.
     *
     * @param   context  An instance of {@link Context} upon which querying for content asset expiry is made.
     * @param   authority   String defining the associated authority
     * @param   manager An instance of {@link SegmentedAssetManager} which relies on this worker.
     * @param   replace If true, queued expiry work is replaced by this work. If false, this work is appended to the queued expiry work.
     */
    public static void scheduleNextExpiry(@Nullable Context context, @NonNull String authority, @NonNull SegmentedAssetManager manager, boolean replace) {
        // sanity checks.
        if (context == null) return;
        ContentResolver cr = context.getContentResolver();
        PlaybackTimer sessionManager = CommonUtil.getDiModule().getPlaybackTimer();
        long now = sessionManager.snapshot().getDuration();

        // Check for stored content expiry time
        long nextExpiry = getNextExpiry(authority, cr, now);
        long nextStartWindow = getNextStartWindow(authority, manager, cr, now);
        long schedTime = 0;

        androidx.work.OneTimeWorkRequest expiryTask;
        ExistingWorkPolicy policy;
        // Scheduled work is used only when at least one of the two times is in the future. The
        // smaller of the two then becomes the target.
        if ((nextExpiry < Long.MAX_VALUE && nextExpiry > now) || (nextStartWindow < Long.MAX_VALUE && nextStartWindow > now)) {
            if (nextStartWindow < nextExpiry) nextExpiry = nextStartWindow;
            // The delay is worked out against getDuration(), the same base used for lastExpiryRun.
            schedTime = (nextExpiry - sessionManager.getDuration());
            // A delay of zero or less is raised to 1 so the delay is always positive.
            if (schedTime <= 0)
                schedTime = 1;

            long progress = sessionManager.getDuration();
            long nextTime = progress + schedTime;
            // Floor of 10*60 after the last run. Example: lastExpiryRun=1000, progress=1200 and
            // schedTime=100 give nextTime=1300, which is below 1600, so schedTime becomes 400.
            long earliest = lastExpiryRun + 10*60;
            if (nextTime < earliest){
                schedTime = earliest - progress;
            }
            if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) Log.debug("Scheduling expiry work for " + nextExpiry + " current time is: " + now + " actual schedule time is: " + (now+schedTime));

            // The delay is passed in seconds.
            expiryTask =  new androidx.work.OneTimeWorkRequest.Builder(ExpiryWorker.class)
                    .setInitialDelay(schedTime, TimeUnit.SECONDS)
                    .setConstraints(new androidx.work.Constraints.Builder().setRequiresBatteryNotLow(true).build())
                    .build();
            policy = replace ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.APPEND;
        } else if (nextExpiry >= Long.MAX_VALUE && nextStartWindow >= Long.MAX_VALUE) {
            // Neither query found anything, so nothing is enqueued and any earlier queued expiry
            // work is left as it is.
            return;
        } else {
            if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) Log.debug("scheduleNextExpiry found an expiry time in the past.");
            // Check if a sufficient time delay has occurred and if so run immediately. Otherwise determine an appropriate time into the future for
            // scheduling this task
            long earliest = lastExpiryRun + 10*60;
            long progress = sessionManager.getDuration();
            // Only past times are left here. The run happens at once, but only if the 10*60 floor
            // since the last run has already passed.
            if (progress >= earliest) {
                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) Log.debug("Running expiry now");
                runExpiryNow();
                return;
            }
            else {
                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) Log.debug("Insufficient time since last expiry, scheduling for near future");
                // Not valid yet. Schedule a job so we can run at this time in the future.
                schedTime = earliest - progress;
                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) Log.debug("Scheduling expiry work for " + earliest + " current time is: " + now + " actual schedule time is: " + (now+schedTime));
            }

            expiryTask =  new androidx.work.OneTimeWorkRequest.Builder(ExpiryWorker.class)
                    .setInitialDelay(schedTime, TimeUnit.SECONDS)
                    .setConstraints(new androidx.work.Constraints.Builder().setRequiresBatteryNotLow(true).build())
                    .build();
            policy = replace ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.APPEND;
        }

        // Uses the same "expiry_work" name as runExpiryNow. The policy comes from the replace
        // flag.
        WorkManager.getInstance().enqueueUniqueWork("expiry_work", policy, expiryTask);
    }


    /**
     * @exclude
     * Requests a content expiry run through the asset store
     * @param context an instance of {@link Context}
     */
    public static void requestRunNow(@Nullable Context context)
    {
        // Errors from the store update below are caught and logged at debug level only. The caller
        // is never told.
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("run_now", true);
        try {
            cr.update(AssetStoreUris.forContext(context), values, null, null);
        } catch (Exception e) {
            if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) Log.debug("Exception is gracefully handled.  Logging for tracking purposes.", e);
        }
    }

    /**
     * @exclude
     * Runs the content expiry
     */
    public static void runExpiryNow()
    {
        WorkManager wm = WorkManager.getInstance();

        // Built with no delay. It always uses REPLACE under "expiry_work".
        androidx.work.OneTimeWorkRequest expiryTask =  new androidx.work.OneTimeWorkRequest.Builder(ExpiryWorker.class)
                .setConstraints(new androidx.work.Constraints.Builder().setRequiresBatteryNotLow(true).build())
                .build();
        wm.enqueueUniqueWork("expiry_work", ExistingWorkPolicy.REPLACE, expiryTask);
    }

    /**
     * @exclude
     * Refreshes the content expiry
     */
    public static void refreshExpiry(@Nullable Context context)
    {
        ContentResolver cr = context.getContentResolver();
        try {
            // Sends an update with empty ContentValues. Any exception is swallowed after debug
            // logging.
            cr.update(AssetStoreUris.forContext(context), new ContentValues(), null, null);
        } catch (Exception e) {
            if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) Log.debug("Exception is gracefully handled.  Logging for tracking purposes.", e);
        }
    }

    /**
     * @exclude
     * Enqueues an expiry worker for the next expiry time known, replacing any expiry work which is already queued.
     *
     * @param   context The {@link Context} used to query the assets with expiry dates.
     * @param   authority   String defining the associated authority
     * @param   manager An instance of {@link SegmentedAssetManager} which relies on this worker.
     */
    public static void scheduleExpiry(@Nullable Context context, @NonNull String authority, @NonNull SegmentedAssetManager manager) {
        scheduleNextExpiry(context, authority, manager, true);
    }

    /**
     * Method runs the content expiry and schedules the next run
     *
     * @return Worker.Result result
     */
    @Override
    public Result doWork()
    {
        Result result;
        try {
            this.appContext = getApplicationContext();
            if (appContext == null) {
                // The finally block below still runs after this return. scheduleNextExpiry returns
                // at once for a null context.
                return Result.retry();
            }
            // The timer is started before any snapshot is taken, and finally stops it on every
            // path.
            this.sessionManager.start();
            contentResolver = appContext.getContentResolver();
            sessionManager.snapshot();
            if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) Log.debug("Running expiry check");

            // Query the assets and process each one for expiry
            expireOldContent();
            result =  Result.success();
        } catch (Exception e) {
            Log.error("Error in expiry worker: " + e.getMessage(), e);
            result =  Result.failure();
        } finally {
            //Schedule any future jobs based on the new state
            scheduleNextExpiry(appContext, authority, contentManager, false);
            if(this.sessionManager != null)
                this.sessionManager.stop();
        }
        return result;
    }

    /**
     * Method processes and expires all content where applicable and records the
     * time of this expiry run.
     */
    public final void expireOldContent() {
        Uri uri = AssetColumns.AssetContentColumns.contentUri(authority);
        int pageSize = 250;
        int last = 0;
        String ext = "";
        Cursor c = null;
        try {
            String sortOrder = ext + "_id" + " LIMIT " + last + ", " + pageSize;
            long now = sessionManager.snapshot().getDuration();
            boolean needResetIntegrity = false;
            // Unlike getNextExpiry, this filter uses endWindow<now, so only windows that have
            // already closed match on that clause.
            String filter = "errorType<>11 AND (" +
                    "endWindow<" + now + " OR " +
                    "(eap>= 0 AND firstPlayTime> 0) OR " +
                    "(ead>= 0 AND completeTime> 0))";
            c = contentResolver.query(uri, expiryColumns, filter, null, sortOrder);

            while (c!=null && c.getCount() > 0) {
                // moveToNext from the starting position before the first row visits every row of
                // the page.
                while (c!=null && c.moveToNext()) {
                    String uuid = c.getString(c.getColumnIndex("uuid"));
                    long complete = c.getLong(c.getColumnIndex("completeTime"));
                    long accessed = c.getLong(c.getColumnIndex("firstPlayTime"));
                    long eadValue = c.getLong(c.getColumnIndex("ead"));
                    long eapValue = c.getLong(c.getColumnIndex("eap"));
                    long start = c.getLong(c.getColumnIndex("startWindow"));
                    long end = c.getLong(c.getColumnIndex("endWindow"));
                    PermissionChecker checker = new PermissionChecker();
                    int error = (int) c.getLong(c.getColumnIndex("errorType"));
                    double expectedSize = c.getDouble(c.getColumnIndex("expectedSize"));
                    double atualSize = c.getDouble(c.getColumnIndex("contentLength"));
                    // The size limit comes from errorType and both sizes, and it feeds into the
                    // permission check.
                    double maxSize = checker.resolveMaxSize(error, expectedSize, atualSize);
                    int status = checker.checkPermission((eadValue), eapValue, start, end, complete, accessed, maxSize,
                            c.getString(c.getColumnIndex("filePath")));

                    // If time has expired, delete
                    if (status == 4) {
                        // Log if log level is on
                        if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) Log.debug("Found expired content(" + uuid + ")");

                        try {
                            // One row's failed removal is logged and skipped. The rest of the page
                            // is still processed.
                            int assetId = c.getInt(c.getColumnIndex("_id"));
                            contentManager.expireAssetById(assetId);
                            // Set only when a removal succeeds.
                            needResetIntegrity = true;
                        } catch (Exception e) {
                            // Log if  log level is on
                            Log.error("Could not expire content(" + uuid + "): " + e.getMessage());
                        }
                    }
                }

                last += pageSize;
                sortOrder = ext + "_id" + " LIMIT " + last + ", " + pageSize;
                c.close();
                c = null;
                c = contentResolver.query(uri, expiryColumns, filter, null, sortOrder);
            }

            // Tell database manager to reset content integrity if we expired anything
            if (needResetIntegrity) {
                try {
                    // The removals are already done. A failure to store this setting is ignored.
                    integrityHelper.putSetting("reset_integrity", "reset");
                } catch (Exception ignored) {
                    // don't need to worry about this exception
                }
            }

        } finally {
            if(c != null)
                c.close();
            // Recorded in finally, so even a run that threw restarts the 10*60 floor in
            // scheduleNextExpiry.
            lastExpiryRun = sessionManager.getDuration();
        }

    }
}
