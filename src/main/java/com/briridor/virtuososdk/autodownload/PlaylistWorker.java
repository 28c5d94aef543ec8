/*
 * Runs playlist processing for auto download as unique background work. enqueueProcessing queues a
 * single request that waits for a battery that is not low and an unmetered network. doWork then
 * either stops playlists and turns auto download off, or starts playlists, depending on the
 * startup flag in its input. updateStartupFlag separately stores that flag in the client table.
 */
package com.briridor.virtuososdk.autodownload;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import sdk.internal.core.data.provider.columns.ClientColumns;
import app.download.api.playlist.PlaylistManager;

import com.briridor.virtuososdk.manager.VirtuosoBaseWorker;
import com.briridor.virtuososdk.utility.CommonUtil;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class PlaylistWorker extends VirtuosoBaseWorker {
        /**
         * Both fields are set once in the constructor from the SDK's settings and DI module.
         */
        public boolean enabled;
        public PlaylistManager playlistManager;

        public PlaylistWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);

            playlistManager = CommonUtil.getDiModule().getPlaylistManager();
            enabled = CommonUtil.getSdkSettings().autoDownloadEnabled;
        }

    /**
     * REPLACE means a second call cancels a request still waiting, so only the most recent startup
     * value is processed.
     */
    public static void enqueueProcessing(Context context, boolean startup) {
        WorkManager workManager = WorkManager.getInstance(context);

        //only want to run if some conditions are met
        Constraints.Builder cb = new Constraints.Builder();
        cb.setRequiresBatteryNotLow(true);
        cb.setRequiredNetworkType(NetworkType.UNMETERED);
        Constraints constraints = cb.build();

        Data.Builder db = new Data.Builder();
        db.putBoolean("startup", startup);
        Data data = db.build();
        OneTimeWorkRequest.Builder rb = new OneTimeWorkRequest.Builder(PlaylistWorker.class);
        rb.setConstraints(constraints);
        rb.setInputData(data);
        rb.addTag("process_playlists");

        OneTimeWorkRequest workRequest = rb.build();
        workManager.enqueueUniqueWork("process_playlists",
                ExistingWorkPolicy.REPLACE,
                workRequest);
    }

    public static void updateStartupFlag(Context context, boolean startup) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put("startup", startup);
            // With no selection, the update applies to every row the client URI covers.
            resolver.update(ClientColumns.getContentUri(context), cv, null, null);
    }

    @Override
    @NonNull
    public Result doWork() {
        if ( !enabled ) {
            return Result.success();
        }

        // Only requests carrying the process_playlists tag, as enqueueProcessing builds them, do
        // any work; others fail.
        if ( getTags().contains("process_playlists") ) {
                Data data = getInputData();
                // A missing flag reads as false, so the default path starts playlists.
                if (data.getBoolean("startup", false)) {
                    playlistManager.stopPlaylists();
                    playlistManager.setAutoDownload(false);
                } else {
                    playlistManager.startPlaylists();
                }
                return Result.success();
            }
            else {
                return Result.failure();
            }
        }
    }
