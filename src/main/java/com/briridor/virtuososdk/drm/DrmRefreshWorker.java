/*
 * Schedules and runs background refresh of DRM licenses through WorkManager, reading license state
 * from fragment rows whose fileType is 7. A manual request carries one asset uuid in its input
 * data and a tag. doWork spots that tag and checks only that asset. For automatic refresh,
 * scheduleRefresh uses getNextRefreshTime to find the earliest deadline over all such rows and
 * enqueues one delayed request, which then runs doWork on the files getExpiredFiles selects.
 * rescheduleRefresh and updateAssetUuid instead hand the work to the content provider behind
 * DrmRefreshUri through an update call.
 */
package com.briridor.virtuososdk.drm;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.manager.VirtuosoBaseWorker;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.client.ClientBuilder;
import app.backplane.store.AssetColumns;
import sdk.engine.impl.data.provider.tables.DrmRefreshUri;
import app.backplane.store.FragmentColumns;
import app.proxy.backplane.EventFactory;
import app.download.api.ClientSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

/**
 * SDK Task responsible for updating all DRM licenses that have expired or have
 * not been refreshed in the specified period of time.  <b>Note</b> that that this is
 * a background task, with no associated UI.  Thus, whatever state the DRM refresh process
 * is in, will be reflected in the status of {@link IEngVSegmentedFile} that this worker works
 * on.
 */
public class DrmRefreshWorker extends VirtuosoBaseWorker {

    /**
     * Constructor for the worker.
     */
    public DrmRefreshWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * schedules a manual drm refresh request for a specific file by uuid.
     */
    static public void enqueueManualRefresh(String uuid) {
        // With no application context the request is dropped silently and nothing is enqueued.
        if (CommonUtil.getAppContext() == null) return;
        WorkManager workman = WorkManager.getInstance();

        Constraints.Builder builder = new Constraints.Builder();
        // The job waits until the device has a network connection and the battery is not low.
        builder.setRequiredNetworkType(NetworkType.CONNECTED).setRequiresBatteryNotLow(true);
        Constraints constraints = builder.build();

        Data.Builder inputBuilder = new Data.Builder();
        // doWork reads this key back to learn which asset to check, so both strings must stay in
        // step.
        inputBuilder.putString("manual refresh asset uuid", uuid);
        Data input = inputBuilder.build();

        OneTimeWorkRequest.Builder reqBuilder = new OneTimeWorkRequest.Builder(DrmRefreshWorker.class);
        reqBuilder.setConstraints(constraints);
        reqBuilder.setInputData(input);
        // doWork tells manual runs from automatic ones by this tag, not by the input data.
        reqBuilder.addTag("manual refresh asset");

        OneTimeWorkRequest req = reqBuilder.build();
        // Nothing is cancelled first, so several manual requests, even for the same uuid, can be
        // pending at once.
        workman.enqueue(req);
    }

    /**
     * Asks the content provider to reschedule the DRM refresh.
     */
    static public void rescheduleRefresh(Context context) {
        final ContentResolver cr = context.getContentResolver();

        try {
            ContentValues values = new ContentValues();
            // The values passed are empty, and only IllegalArgumentException is caught; any other
            // failure from the resolver reaches the caller.
            cr.update(DrmRefreshUri.forContext(context), values, null, null);
        } catch (IllegalArgumentException e) {
            CnCLogger.Log.warn("Drm Refresh reschedule failed to locate content provider", e);
        }
    }

    /**
     * Takes essentially all playback sessions and associated license as starting points
     * and returns the Date (as a long) that a reschedule MUST begin by for the next refresh
     * to be triggered.  If there are no required refreshes, this will return Long.MAX_VALUE
     */
    static public long getNextRefreshTime() {
        // The context is not checked for null here, so callers must make sure it exists;
        // scheduleRefresh checks it before calling.
        final Context context = CommonUtil.getAppContext();
        final ContentResolver cr = context.getContentResolver();
        final ClientSettings settings = CommonUtil.getDiModule().getSettings();
        String columns[] = new String[] { "errorType" , "modifyTime" };
        long hour = 3600;
        // This comes to 48 hours, or 172800 seconds, and applies to rows with error type 10.
        long day = hour * 48;

        // query for all drm key files in system
        Cursor cursor = null;
        long min = Long.MAX_VALUE;
        try {
            // Only errorType and modifyTime are read, at column indexes 0 and 1.
            cursor = cr.query(FragmentColumns.fragmentUri(CommonUtil.getDiModule().getAuthority()), columns, "fileType=7", null, null );
            if(cursor != null)
            {
                for(boolean moreItem = cursor.moveToFirst() ; moreItem; moreItem = cursor.moveToNext() )
                {
                    int errState = cursor.getInt(0);

                    long refresh;
                    long modtime = cursor.getLong(1);

                    switch (errState) {
                        case 5:
                            // In QA mode every error type waits hour / 6, which is 600 seconds;
                            // otherwise each type gets its own interval.
                            refresh = settings.isQaDrmRefresh() ? hour / 6 : hour * 2;
                            break;
                        case 14:
                            refresh = settings.isQaDrmRefresh() ? hour / 6 : hour * 4;
                            break;
                        case 10:
                            refresh = settings.isQaDrmRefresh() ? hour / 6 : day;
                            break;
                        default:
                            refresh = settings.isQaDrmRefresh() ? hour / 6 : hour;
                            break;
                    }
                    // For example, error type 14 with modifyTime 1000 outside QA mode gives 1000 +
                    // 14400 = 15400; the smallest such value over all rows is returned.
                    long rt = modtime + refresh;
                    if(rt < min)
                        min = rt;
                }
            }
        }
        finally
        {
            if(cursor != null && !cursor.isClosed())
                cursor.close();
        }
        // If there are no rows or the cursor is null, min stays Long.MAX_VALUE, which
        // scheduleRefresh reads as nothing to schedule.
        return min;
    }

    /**
     * Schedules the DRM refresh process, but only AFTER validating that automatic
     * renewal is enabled and that there are licenses to require it.
     *
     * @see #getNextRefreshTime()
     */
    static public void scheduleRefresh() {
        if (CommonUtil.getAppContext() == null) return;
        if (!CommonUtil.getDiModule().getSettings().isAutoRenewDrmLicense()) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.debug("Automatic license renewal disabled.");
            return;
        }
        long rt = getNextRefreshTime();
        if (rt != Long.MAX_VALUE) {
            long requiredLimit = rt;
            // This value is compared directly with modifyTime-based deadlines, and the difference
            // is used as a delay in seconds.
            long now = new ClientBuilder().build().getDuration();
            long offset = requiredLimit - now;
            // A deadline already in the past gives a delay of 60 seconds rather than zero or a
            // negative one. For example, a deadline of 15400 at now 16000 gives -600, so the delay
            // becomes 60.
            if (offset <= 0)
                offset = 60;

            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.debug("Rescheduling drm refresh task with delay " + offset);

            WorkManager workman = WorkManager.getInstance();

            Constraints.Builder builder = new Constraints.Builder();
            builder.setRequiredNetworkType(NetworkType.CONNECTED).setRequiresBatteryNotLow(true);
            Constraints constraints = builder.build();

            OneTimeWorkRequest.Builder reqBuilder = new OneTimeWorkRequest.Builder(DrmRefreshWorker.class);
            reqBuilder.setInitialDelay(offset, TimeUnit.SECONDS).setConstraints(constraints);
            reqBuilder.addTag("drmrefresh");

            OneTimeWorkRequest req = reqBuilder.build();
            // Any pending automatic refresh is cancelled before the new one is enqueued, so at
            // most one tagged "drmrefresh" request stays pending. Doing it in the other order
            // would cancel the new request too.
            workman.cancelAllWorkByTag("drmrefresh");
            workman.enqueue(req);
        } else if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.debug("Not rescheduling drm refresh because there are no assets with drm to refresh");
    }

    /**
     * Refreshes the license of a single asset when requested manually, otherwise
     * refreshes all licenses that require it if automatic renewal is enabled.
     */
    @Override
    public ListenableWorker.Result doWork() {
        ListenableWorker.Result result;
        Context context = getApplicationContext();

        try {
            // The session manager is started before any lookup because getExpiredFiles reads its
            // duration as the current time; the finally block stops it.
            sessionManager.start();
            // check if called for one asset
            if(getTags().contains("manual refresh asset"))
            {
                String uuid = getInputData().getString("manual refresh asset uuid");
                IEngVSegmentedFile vsFile = getFileByUuid(uuid);
                if(vsFile != null)
                {
                    // An unknown uuid finds no file, and the run still counts as a success.
                    vsFile.checkIntegrity(context);
                }
                result = ListenableWorker.Result.success();
            } else {
                // The setting is checked again when the job runs, because it may have changed
                // since scheduleRefresh enqueued it.
                if (contentStore.isAutoRenewDrmLicense()) {
                    ArrayList<IEngVSegmentedFile> vsFiles = getExpiredFiles();
                    for (IEngVSegmentedFile vsFile : vsFiles) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            CnCLogger.Log.debug("Refreshing DRM license for assetid " + vsFile.getAssetId());
                        vsFile.checkIntegrity(context);
                    }
                    result = ListenableWorker.Result.success();
                } else {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.debug("Automatic license renewal disabled.");
                    result = ListenableWorker.Result.success();
                }
            }
        }
        catch(Exception e)
        {
            CnCLogger.Log.error("Error in worker for drm refresh: " + e.getMessage());
            // Any exception from the lookups or from checkIntegrity ends the whole run as a
            // failure, and files after the failing one are not checked.
            result = ListenableWorker.Result.failure();
        } finally {
            if (sessionManager != null)
                sessionManager.stop();
        }
        return result;
    }

    public final IEngVSegmentedFile getFileByUuid(String uuid)
    {
        final Context context = getApplicationContext();
        final ContentResolver cr = context.getContentResolver();
        IEngVSegmentedFile result = null;

        Cursor c = null;
        try {
            // Assets are looked up under the client package's content URI, and only the first
            // matching row is turned into a file.
            c = cr.query(AssetColumns.AssetContentColumns.contentUri(CommonUtil.getClientPackage(context)), AssetColumns.columns, "uuid=?", new String[] { uuid }, null);
            if (c != null) {
                if ( c.moveToFirst() ) {
                    result = (IEngVSegmentedFile) EventFactory.createSegmentedFileFromCursor(c);
                }
            }
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
        // Returns null when the cursor is null or no row matches.
        return result;
    }

    public final ArrayList<IEngVSegmentedFile> getExpiredFiles() {
        final Context context= getApplicationContext();
        final ContentResolver cr = context.getContentResolver();
        final ArrayList<IEngVSegmentedFile> toUpdate = new ArrayList<>();
        final String columns[] = new String[] { "parentUuid", "errorType", "modifyTime" };
        // All values here are in seconds. For example, at now 100000 outside QA mode, complete is
        // 100000 - 172800 = -72800 and modifyAfter is 100000 - 3600 = 96400.
        final long now = sessionManager.getDuration();
        final long oneHour = 3600;
        final long oneDay = oneHour * 48;
        final long fourHour = oneHour * 4;
        final long twoHour = oneHour * 2;
        final long complete = now - (contentStore.isQaDrmRefresh() ? 600 : oneDay);
        final long modifyAfter = now - (contentStore.isQaDrmRefresh() ? 600 : oneHour);
        final String[] selectionArgs = { Long.toString(complete), Long.toString(modifyAfter) };

        // the query already filters on specific error codes
        final String selection = "fileType=7 AND ((errorType = 10 AND completeTime <=? ) OR (errorType <> 1 AND modifyTime <=? ))";

        HashSet<String> alreadyUpdated = new HashSet<>();
        Cursor cursor= null;
        try {
            cursor = cr.query(FragmentColumns.fragmentUri(authority), columns, selection, selectionArgs, null );
            if(cursor != null)
            {
                for(boolean moreItem = cursor.moveToFirst() ; moreItem;)
                {
                    int errState = cursor.getInt(1);
                    long modtime = cursor.getLong(2);
                    boolean refreshNeeded = false;

                    // Error types 5 and 14 need a longer wait than the query's one-hour cut, so
                    // they are checked again here. For example, error type 5 with modifyTime 96000
                    // at now 100000 fails, because 100000 - 7200 = 92800 is less than 96000.
                    switch (errState) {
                        case 5:
                            if (now - (contentStore.isQaDrmRefresh() ? 600 : twoHour) >= modtime)
                                refreshNeeded = true;
                            break;
                        case 14:
                            if (now - (contentStore.isQaDrmRefresh() ? 600 : fourHour) >= modtime)
                                refreshNeeded = true;
                            break;
                        default: // all other reasons
                            // Any other row the query returned, error type 10 included, is
                            // refreshed with no further check.
                            refreshNeeded = true;
                            break;
                    }

                    if (refreshNeeded) {
                        // ensure we are being careful about duplicate updates on the asset drm
                        String assetUuid = cursor.getString(0);
                        // Several fragment rows can share one parentUuid, and the set keeps each
                        // asset in the list once. A uuid whose lookup returns null is not
                        // recorded, so a later row with that uuid looks it up again.
                        if (!alreadyUpdated.contains(assetUuid)) {
                            IEngVSegmentedFile vsFile = getFileByUuid(assetUuid);
                            if (vsFile != null) {
                                toUpdate.add(vsFile);
                                alreadyUpdated.add(assetUuid);
                            }
                        }
                    }

                    // The cursor advances after the row is handled, including rows that are
                    // skipped.
                    moreItem = cursor.moveToNext() ;
                }
            }
        }
        finally
        {
            if(cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return toUpdate;
    }

    /**
     * Passes the uuid of the parent asset/playback session to the content provider
     * so that its DRM licenses are updated.
     */
    public static void updateAssetUuid(Context context, String uuid) {
        final ContentResolver cr = context.getContentResolver();

        ContentValues values = new ContentValues();
        // The provider gets the parent uuid under the "uuid" key; rescheduleRefresh sends the same
        // update with no values.
        values.put("uuid", uuid);
        try {
            cr.update(DrmRefreshUri.forContext(context), values, null, null);
        }
        catch (Exception e) {
            // Every exception is swallowed here and logged only when debug logging is on, so the
            // caller never learns that the update failed.
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.debug("Exception is gracefully handled.  Logging for tracking purposes.", e);
        }
    }
}
