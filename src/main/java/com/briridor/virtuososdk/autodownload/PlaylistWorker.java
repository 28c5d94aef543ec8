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

import e.c0.c;
import e.c0.e_2;
import e.c0.g_2;
import e.c0.n_2;
import e.c0.o_2;
import e.c0.w;

public class PlaylistWorker extends VirtuosoBaseWorker {
        public boolean enabled;
        public PlaylistManager playlistManager;

        public PlaylistWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);

            // Both the manager and the enabled flag are fetched once, when the worker is built.
            playlistManager = CommonUtil.getDiModule().getPlaylistManager();
            enabled = CommonUtil.getSdkSettings().autoDownloadEnabled;
        }

    public static void enqueueProcessing(Context context, boolean startup) {
        w workManager = w.k(context);

        //only want to run if some conditions are met
        c.a cb = new c.a();
        cb.c(true);
        cb.b(n_2.UNMETERED);
        c constraints = cb.a();

        e_2.a db = new e_2.a();
        db.e("startup", startup);
        e_2 data = db.a();
        o_2.a rb = new o_2.a(PlaylistWorker.class);
        rb.f(constraints);
        rb.h(data);
        // doWork checks for this tag. Work without it does nothing, so the tag and the unique name
        // below must stay in step.
        rb.a("process_playlists");

        o_2 workRequest = rb.b();
        workManager.h("process_playlists",
                g_2.REPLACE,
                workRequest);
    }

    /**
     * No selection is given, so every row the client URI matches gets the flag.
     */
    public static void updateStartupFlag(Context context, boolean startup) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put("startup", startup);
            resolver.update(ClientColumns.getContentUri(context), cv, null, null);
    }

    @Override
    @NonNull
    public Result doWork() {
        if ( !enabled ) {
            return Result.c();
        }

        if ( getTags().contains("process_playlists") ) {
                e_2 data = getInputData();
                // startup true stops playlists and turns auto-download off. false, or a missing
                // key, starts them.
                if (data.h("startup", false)) {
                    playlistManager.stopPlaylists();
                    playlistManager.setAutoDownload(false);
                } else {
                    playlistManager.startPlaylists();
                }
                return Result.c();
            }
            else {
                return Result.a();
            }
        }
    }
