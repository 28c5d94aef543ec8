/*
 * Turns newly added fast-play assets into engine downloads and records when each becomes ready.
 * newItem only posts a message with what=1 to a private HandlerThread. There, processPendingItems
 * queries the asset provider for rows with fastplay=1 and fastPlayReady=0 and hands each row to
 * the engine, with this object as the callback. The engine then reports back through
 * downloadUpdate. On update type 3, markFastPlayReady writes the row back and, if the write hit a
 * row, queues a "fastplay_enabled" event. The engine, the content resolver and the authority are
 * shared by every step.
 */
package download.engine;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;

import app.client.ClientBuilder;
import sdk.core.engine.di.CommonServices;
import app.download.api.VirtuosoEventQueue;
import app.download.api.SegmentedAssetManager;
import app.proxy.backplane.EventFactory;
import app.backplane.store.AssetColumns;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoFastPlayFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.HashMap;
import java.util.List;

public class FastPlayManager implements NewItemListener, DownloadUpdateListener {
    /**
     * Pending items are processed only on this one thread, so successive newItem calls are handled
     * one after another in order.
     */
    public final HandlerThread messageThread;
    public final FastPlayHandler messageHandler;
    /**
     * Receives the fastplay_enabled events built in markFastPlayReady.
     */
    public VirtuosoEventQueue eventRecorder;
    public final ContentResolver contentResolver;
    public final String contentAuthority;
    public final Context context;
    public DownloadEngine2 downloadEngine;
    public final SegmentedAssetManager identifierStore;

    @SuppressWarnings("HandlerLeak")
    public static class FastPlayHandler extends Handler {

        public FastPlayHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // A message without obj is dropped after logging, because there is no manager
                    // to call.
                    if (msg.obj == null) {
                        CnCLogger.Log.error("FastPlayDownloadManager message missing obj");
                        return;
                    }
                    FastPlayManager manager = (FastPlayManager) msg.obj;
                    // Exceptions from processing are caught and logged here, so they do not
                    // propagate out of handleMessage on the message thread.
                    try {
                        manager.processPendingItems();
                    } catch (Exception e) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.debug("Caught exception ", e);
                    }
                    break;

                default:
                    CnCLogger.Log.error("Unrecognised message");
                    break;
            }
        }
    }

    /**
     * Takes the context, authority, asset manager and event queue from the DI module, then starts
     * the message thread. The thread must be started before getLooper, because the handler is
     * bound to that thread's looper.
     */
    public FastPlayManager(DownloadEngine2 downloadEngine) {
        this.downloadEngine = downloadEngine;
        CommonServices factory = CommonUtil.getDiModule();
        context = factory.getContext();
        contentAuthority = factory.getAuthority();
        contentResolver = context.getContentResolver();
        identifierStore = factory.getAssetManager();
        eventRecorder = factory.getEventQueue();
        // start our handler thread
        messageThread = new HandlerThread("FastPlayManagerMessages");
        try {
            messageThread.start();
        } catch (IllegalStateException e) {
            CnCLogger.Log.error("Failed to start message handler thread on downloader. Nothing will download");
            // Nothing can really happen here. In a weird state as the threads will not start...
        }
        messageHandler = new FastPlayHandler(messageThread.getLooper());
    }

    /**
     * Walks every pending fast-play row. A null or empty cursor does nothing.
     */
    public final void processPendingItems() {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.debug("Handle new item");
        }
        Cursor cursor = null;
        try {
            // acquire a cursor over the fast play files that are not ready yet
            cursor = contentResolver.query(AssetColumns.AssetContentColumns.contentUri(contentAuthority), null, "fastplay =1 AND fastPlayReady=0", null, null);

            if ((null != cursor) && (cursor.moveToFirst())) {
                do {
                    // Create an instance of VirtuosoFastPlayFile from the current row
                    VirtuosoFastPlayFile file = new VirtuosoFastPlayFile(context, cursor);
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.debug("Pending fast play cursor " + file.getUniqueKey());
                    }
                    // The engine is restarted only if it accepted the file and some queued
                    // identifier's getType() equals the file's getType(). The break limits this to
                    // one restart per file.
                    if(startFastPlayDownload(file)){
                        List<IIdentifier> items = identifierStore.getQueue2().getIdentifiers();
                        int fileId = file.getType();
                        for(IIdentifier item : items) {
                            if(item.getType() == fileId) {
                                downloadEngine.restartDownload();
                                break;
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if ((null != cursor) && (!cursor.isClosed())) {
                cursor.close();
            }
        }
    }

    /**
     * Wraps the file under "download_file_data" and registers this object as the callback, so the
     * engine's updates for it arrive in downloadUpdate. Any exception is logged and reported as
     * false, the same as a refusal.
     */
    public final boolean startFastPlayDownload(VirtuosoFastPlayFile file) {
        boolean canDownload = false;
        try {
            Bundle startDownloadFilePack = new Bundle();
            startDownloadFilePack.putParcelable("download_file_data", file);
            canDownload = downloadEngine.startDownloadWithCallback(startDownloadFilePack, this);
        } catch (Exception ex) {
            CnCLogger.Log.warn("Issue with fastplay download for asset " + ex.getMessage() );
        }
        return canDownload;
    }

    @Override
    public void newItem() {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.debug("FastPlayDownload newItem");
        }
        Message message = messageHandler.obtainMessage(1);
        message.obj = this;
        messageHandler.sendMessage(message);
    }

    /**
     * Dispatches on the engine's update type. Only type 0, with a state of 5, changes the file,
     * and only type 3 writes to the provider. Types 6 to 16, 1 and 4 are ignored, and any other
     * value, including 5, is logged as unhandled.
     */
    @Override
    public void downloadUpdate(DownloadEngine2 engine, int callbackId, Parcelable data) {
        Bundle downloadStatus;
        VirtuosoFastPlayFile file;
        switch (callbackId) {
            case 37:
                downloadStatus = (Bundle) data;
                Parcelable dProgress = downloadStatus.getParcelable("download_update_data");
                if (dProgress != null) {
                    file = (VirtuosoFastPlayFile) dProgress;
                }
                break;
            case 2:
                downloadStatus = (Bundle) data;
                Parcelable dcFile = downloadStatus.getParcelable("download_update_data");
                if (dcFile != null) {
                    file = (VirtuosoFastPlayFile) dcFile;
                }
                break;
            case 1:
                break;
            // When status.getState() is 5, the value from getEndTime() is raised by one and written back with
            // setSize(). Once it reaches DownloadEngine.maxRetries, setPaused(false) is called. For example,
            // getEndTime() of 2 gives 3, which with maxRetries 3 triggers setPaused(false).
            case 0:
                downloadStatus = (Bundle) data;
                VirtuosoEngineStatus status = downloadStatus.getParcelable("download_update_data");
                if(status.getState() == 5){
                    file = (VirtuosoFastPlayFile) status.getExtras().getParcelable("virtuoso_file");
                    if(file != null){
                        long attempts = file.getEndTime()+1;
                        file.setSize(attempts);
                        if(attempts >= DownloadEngine.maxRetries.intValue()){
                            file.setPaused(false);
                        }
                    }
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                // Not relevant to Fastplay.
                break;
            case 4:
                break;
            // A type 3 update carries the file in "download_update_data" and marks it ready
            // through markFastPlayReady.
            case 3:
                downloadStatus = (Bundle) data;
                file = (VirtuosoFastPlayFile) downloadStatus.getParcelable("download_update_data");
                markFastPlayReady(file);
                break;
            default:
                CnCLogger.Log.error("unhandled download callback type " + callbackId);
                break;
        }
    }

    /**
     * Marks the file dirty and updates the provider row whose id is file.getType(). It returns
     * true only when at least one row changed. An exception during the update leaves the count at
     * 0, so the method returns false and no event is sent.
     */
    public boolean markFastPlayReady(VirtuosoFastPlayFile file) {
        boolean result = false;
        file.setDirty(true);
        ContentValues values = file.toContentValues();
        Cursor query = null;
        int count = 0;
        try {
            count = contentResolver.update(ContentUris.withAppendedId(AssetColumns.AssetContentColumns.contentUri(contentAuthority), file.getType()), values, null, null);
        } catch (Exception e) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.debug("Exception is gracefully handled.  Logging for tracking purposes.", e);
        }
        if (count > 0) {
            result = true;
            // The current time is read before the creation time is queried, and both are used to
            // compute enable_time.
            long current = new ClientBuilder().build().getElapsed();
            try {
                query = contentResolver.query(ContentUris.withAppendedId(AssetColumns.AssetContentColumns.contentUri(contentAuthority), file.getType()),
                        new String[] {"_id", "creationTime"},
                        null, null, null);
                if(query!=null && query.moveToFirst() ) {
                    // The event is sent only if the row read back has the same _id as the file's
                    // getType().
                    if(query.getInt(0)==file.getType()) {
                        // generate a fastplay (completed enabled) event
                        IEngVEvent evt = EventFactory.createTaggedEvent("fastplay_enabled", file.getAssetId(), file.getUniqueKey(), CommonUtil.getNetworkTypeName(context));
                        evt.reset();
                        HashMap<String, String> params = new HashMap<>();
                        // enable_time is the current value minus the row's creationTime; for
                        // example, 5000 minus 3200 gives "1800".
                        params.put("enable_time","" + (current-query.getLong(1)));
                        evt.setParameters(params);
                        eventRecorder.buildUri(evt);
                    }
                }
            } finally {
                if ((query != null) && (!query.isClosed())) {
                    query.close();
                }

            }
        }
        return result;
    }
}
