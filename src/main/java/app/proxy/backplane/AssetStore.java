/*
 * Maps the download client's asset, queue and provider interfaces onto one content provider named
 * by a single authority string. Every read and write is a ContentResolver query, insert, update or
 * notifyChange against a URI built from that authority. AssetStore creates assets, reads rows back
 * as identifiers through the paged reader, and sends delete, expire and update requests. Its inner
 * QueueImpl runs permission checks on the looper, writes queue rows and counts rows by permission
 * code or error state. All parts share the context, the authority and the settings, whose isDebug
 * flag picks queue URI suffixes and how some permission codes are judged.
 */
package app.proxy.backplane;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.backplane.AssetPermissionResponse;
import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.client.IAssetProvider;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.autodownload.IPlaylistManager;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.briridor.virtuososdk.client.database.Extensions;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.internal.impl.AddAssetProcessor;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.manager.ExpiryWorker;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.asset.storage.AssetFileHelper;
import app.backplane.PermissionStartRequest;
import app.download.api.AdManagerOps;
import app.download.api.AssetNotifier;
import app.download.api.AssetQueue;
import app.download.api.BackplaneSettingsBuilder;
import app.download.api.ClientSettings;
import app.download.api.ConfigRegistry;
import app.download.api.PlaybackTimer;
import app.download.api.SegmentedAssetManager;
import app.download.api.SegmentedFileCallback;
import app.download.api.VirtuosoEventQueue;
import app.download.api.playlist.PlaylistManager;
import app.download.cleanup.DeletionManager;
import app.task.DeleteContentTask;
import download.engine.DownloadEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Asset manager backed by the assets content provider, with providers for the queue and the asset states.
 */
public class AssetStore implements SegmentedAssetManager {

    public AdManagerOps clientConfig;
    public final Context context;
    public final ClientSettings fileManager;
    /**
     * Handed to AddAssetProcessor each time addMpdAsset starts creating an asset.
     */
    public SegmentedFileCallback processorConfig;
    public final VirtuosoEventQueue eventSink;
    /**
     * Only source of the timestamps this class writes: insertAsset uses it for modifyTime and
     * creationTime, and updateAssetInfo uses it for modifyTime.
     */
    public final PlaybackTimer clock;
    /**
     * Read for isDebug, which sets the queue URI suffix, the result for Integer.MAX_VALUE
     * permission codes and whether a remote permission request is made. insertAsset also copies
     * two of its values onto each new asset.
     */
    public final BackplaneSettingsBuilder settings;
    /**
     * Prefix of every URI built by this class and its inner classes. It is set first in the
     * constructor, so QueueImpl and the providers can build URIs from it.
     */
    public final String contentAuthority;
    /**
     * Read only by insertAsset, where it helps build a new asset's file path.
     */
    public final ConfigRegistry dataHelper;

    public final DownloadedAssetProvider downloadedProvider;
    public final DeferredAssetProvider deferredProvider;
    public final ExpiredAssetProvider expiredProvider;
    public final QueueImpl queue;
    public PlaylistManager playlistManager;
    /**
     * Stays null until the first getActiveAssets call creates it.
     */
    public ParsingQueueProvider parsingProvider = null;

    /**
     * Returns the provider root with no trailing slash, so callers append paths such as /content
     * or /content/cid/<url> themselves.
     */
    public static final String toContentUri(String authority) {
        return "content://" + authority;
    }

    /**
     * Static so a URI can be built from an authority alone. updateFromParser appends the asset id
     * to it.
     */
    public static final Uri parserUpdateUri(String authority) {
        return Uri.parse("content://" + authority + "/internal/parserupdate");
    }

    /**
     * These static accessors take the store as an argument. QueueImpl calls them with
     * AssetStore.this to reach the outer instance's fields and methods.
     */
    public static String getAuthority(AssetStore instance){
        return instance.contentAuthority;
    }

    public static BackplaneSettingsBuilder getSettings(AssetStore instance){
        return instance.settings;
    }

    public static ContentValues contentValuesFor(AssetStore store, IAsset asset) {
        return store.toContentValues(asset);
    }

    public static VirtuosoEventQueue getEventSink(AssetStore store) {
        return store.eventSink;
    }

    public static Uri silentUpdateUriOf(AssetStore store) {
        return store.buildSilentUpdateUri();
    }

    /**
     * Delegates to identifierFromCursor. QueueImpl uses it to turn a positioned provider row into
     * an identifier.
     */
    public static IIdentifier readIdentifier(Cursor c){
        return identifierFromCursor(c);
    }

    public static boolean applyUpdate(AssetStore store, Uri uri, ContentValues update) {
        return store.updateRow(uri, update);
    }

    public static Context getContext(AssetStore store){
        return store.context;
    }

    public static ClientSettings getFileManager(AssetStore store){
        return store.fileManager;
    }

    /**
     * Gives QueueImpl.getIdentifiers access to queryPaged with its own provider and sort order.
     */
    public static List<IIdentifier> queryIdentifiers(AssetStore store, IAssetProvider provider, String sortOrder) {
        return store.queryPaged(provider, sortOrder);
    }

    /**
     * Builds one identifier from the cursor's current row, picking the factory by the contentType
     * column: 1 gives a plain file and 4 a segmented file. Any other value logs an error and
     * returns null, so callers such as queryPaged can add null entries to their lists. The cursor
     * must already be on a row. If contentType is missing, getColumnIndex returns -1 and the
     * getInt call fails.
     */
    public static IIdentifier identifierFromCursor(Cursor c) {
        IIdentifier ident = null;
        int type = c.getInt(c.getColumnIndex("contentType"));

        if (type == 1) {
            ident = EventFactory.createFileFromCursor(c);
        } else if (type == 4) {
            ident = EventFactory.createSegmentedFileFromCursor(c);
        } else {
            CnCLogger.Log.error("Unknown identifier type " + type);
        }

        return ident;
    }

    /**
     * Construct an asset store with the given settings.
     *
     * @param context     the application context
     * @param authority the asset content authority
     * @param manager  the client settings
     * @param settings    the backplane settings
     * @param dataHelper  the configuration registry
     * @param sink  the event queue for the backplane
     * @param config  the segmented file configuration
     * @param client  the ad manager operations
     * @param playlistManager  the playlist manager
     * @param clock  the timer supplying modification times
     */
    public AssetStore(Context context, String authority, ClientSettings manager, BackplaneSettingsBuilder settings,
                      ConfigRegistry dataHelper, VirtuosoEventQueue sink,
                      SegmentedFileCallback config, AdManagerOps client, PlaylistManager playlistManager, PlaybackTimer clock) {
        this.contentAuthority = authority;
        this.context = context;
        // QueueImpl is an inner class and reads contentAuthority and settings from this instance
        // when its methods run. Both fields are assigned by the end of this constructor.
        queue = new QueueImpl(this, sink);
        downloadedProvider = new DownloadedAssetProvider();
        expiredProvider = new ExpiredAssetProvider();
        deferredProvider = new DeferredAssetProvider();
        eventSink = sink;
        this.settings = settings;
        fileManager = manager;
        this.dataHelper = dataHelper;
        processorConfig = config;
        clientConfig = client;
        this.clock = clock;
        this.playlistManager = playlistManager;
        // Registers this store with the playlist manager as the last step, so every field is
        // assigned before the manager holds the reference. A null playlistManager throws
        // NullPointerException here, after all fields are set.
        playlistManager.attachAssetManager(this);
    }

    /**
     * Each URI builder here joins the authority with a fixed path. Callers append a row id with
     * ContentUris.withAppendedId; for example, expireAssetById with id 7 targets /assets/expire/7.
     */
    public final Uri assetsUpdateUri() {
        return Uri.parse("content://" + contentAuthority + "/assets/update");
    }

    public final Uri assetsDeleteUri() {
        return Uri.parse("content://" + contentAuthority + "/assets/delete");
    }

    public final Uri expireUri() {
        return Uri.parse("content://" + contentAuthority + "/assets/expire");
    }

    public final Uri contentUri() {
        return Uri.parse("content://" + contentAuthority + "/content");
    }

    public final Uri internalUpdateUri() {
        return Uri.parse("content://" + contentAuthority + "/internal/update");
    }

    public final Uri buildSilentUpdateUri() {
        return Uri.parse("content://" + contentAuthority + "/internal/silentupdate");
    }

    public final boolean updateRow(Uri uri, ContentValues update) {
        // Update failures are logged and reported as no rows changed.
        int count = 0;
        try {
            ContentResolver res = context.getContentResolver();
            count = res.update(uri, update, null, null);
        } catch (Exception e) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.debug("Exception is gracefully handled.  Logging for tracking purposes.", e);
            count = 0;
        }
        return count > 0;
    }

    /*
     *  Updates the asset row, through the silent update path when requested.
    */
    @Override
    public boolean updateAsset(IEngVAsset asset, boolean silent) {
        // The silent and normal paths differ only in the URI. Both append asset.getType() as the
        // row id and send the asset's own toContentValues.
        Uri uri;
        if (silent)
            uri = ContentUris.withAppendedId(buildSilentUpdateUri(), asset.getType());
        else
            uri = ContentUris.withAppendedId(internalUpdateUri(), asset.getType());
        ContentValues values = asset.toContentValues();
        return updateRow(uri, values);
    }

    @Override
    public IQueue getQueue() {
        return queue;
    }

    @Override
    public void configureQueue(final boolean saveCompleted, final boolean saveQueued) {
        // Runs the deletion on its own thread, so the caller returns before any rows are removed.
        // Observers of the flush and flush_complete URIs are notified just before and just after
        // DeleteContentTask runs.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                context.getContentResolver().notifyChange(
                        Uri.parse("content://" + contentAuthority + "/downloads/flush"),
                        null);

                // The two flags go straight to DeleteContentTask. reload calls this method with
                // both set to false.
                DeleteContentTask dl = new DeleteContentTask(saveCompleted, saveQueued, fileManager);
                dl.init(context, contentAuthority);
                dl.execute();

                // Sent from the worker thread after execute() returns. Because execute() runs
                // synchronously here, observers of flush_complete are notified only once that work
                // is done.
                context.getContentResolver().notifyChange(
                        Uri.parse("content://" + contentAuthority + "/downloads/flush_complete"),
                        null);

            }
        }, "virtuosoDelete");
        t.start();
    }

    @Override
    public void deleteAssetByUser(IAsset asset) {
        // A null asset is ignored. Otherwise the delete is tagged DeletionManager.TYPE_USER, while
        // deleteAsset tags its requests TYPE_REMOTE.
        if (asset == null)
            return;
        this.requestDelete(context, asset.getType(), DeletionManager.TYPE_USER);
    }

    @Override
    public void addMpdAsset(MPDAssetBuilder.MPDAssetParams request) {
        AddAssetProcessor.createAndStart(request, this, processorConfig);
    }

    /**
     * Adds up the currentSize column over every row that queryAssets returns from /assets/root.
     * Rows of 100 and 250 give 350.0. If the query fails, the error is logged and the sum reached
     * so far is returned, or 0.0 if no row was read.
     */
    @Override
    public double getProgress() {
        double out = 0.0;

        Cursor c = null;
        try {

            c = queryFiltered(new String[]{"currentSize"}, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    long num = c.getLong(0);

                    out += num;
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            CnCLogger.Log.error("Caught exception while fetching total disk usage size: " + e);
        } finally {
            // The cursor is closed on every path, including after an exception partway through the
            // rows.
            if (c != null && !c.isClosed())
                c.close();
        }

        return out;
    }

    /**
     * The fastPlay argument only goes to the factory; setFastPlay and the fastplay_triggered event
     * both follow the complete argument. The event is posted before insertAsset, so it is sent
     * even if the insert later throws.
     */
    @Override
    public VirtuosoSegmentedFile createSimpleSegmentedFile(String contentState, String description, String videoId, boolean fastPlay, boolean complete) throws AssetCreationFailedException {
        VirtuosoSegmentedFile asset = VirtuosoSegmentedFile.createTypedSegmentedFile7(contentState, videoId, fastPlay);
        if (description != null) {
            asset.setUrl(description);
        }
        asset.setFastPlay(complete);
        if (complete) {
            IEngVEvent event = EventFactory.createTaggedEvent("fastplay_triggered", asset.assetId, asset.uuid, CommonUtil.getNetworkTypeName(context));
            event.reset();
            eventSink.buildUri(event);
        }
        // insertAsset assigns the path, timestamps and row id. If it throws
        // AssetCreationFailedException, the exception propagates and no asset is returned.
        insertAsset(asset);
        return asset;
    }

    /**
     * Follows the same steps as createSimpleSegmentedFile with the createTypedSegmentedFile8
     * factory. Before insertAsset runs, it also stores priority through setAdSupport, streamId in
     * bitrate and leadingEdge in audioBitrate.
     */
    @Override
    public VirtuosoSegmentedFile createSegmentedFile(String contentState, String description, String externalId, boolean fastPlay, boolean complete, int priority, int streamId, int leadingEdge) throws AssetCreationFailedException {
        VirtuosoSegmentedFile asset = VirtuosoSegmentedFile.createTypedSegmentedFile8(contentState, externalId, fastPlay);
        if (description != null) {
            asset.setUrl(description);
        }
        asset.setFastPlay(complete);
        asset.setAdSupport(priority);
        asset.bitrate = streamId;
        asset.audioBitrate = leadingEdge;

        if (complete) {
            IEngVEvent event = EventFactory.createTaggedEvent("fastplay_triggered", asset.assetId, asset.uuid, CommonUtil.getNetworkTypeName(context));
            event.reset();
            eventSink.buildUri(event);
        }

        insertAsset(asset);
        return asset;
    }

    /**
     * Builds the asset with createEncryptedFile. Unlike createSegmentedFile, it sets bitrate after
     * posting the event and never sets audioBitrate.
     */
    @Override
    public VirtuosoSegmentedFile createSegmentedFileWithOptions(String contentState, String description, String assetId, boolean fastPlay, boolean loggingEnabled, boolean useFastPlay2, int priority, int streamId) throws AssetCreationFailedException {
        VirtuosoSegmentedFile asset = VirtuosoSegmentedFile.createEncryptedFile(contentState, assetId, fastPlay, loggingEnabled);
        if (description != null) {
            asset.setUrl(description);
        }
        // useFastPlay2 drives both setFastPlay and the fastplay event; the loggingEnabled flag only
        // reaches the factory.
        asset.setFastPlay(useFastPlay2);
        asset.setAdSupport(priority);
        if (useFastPlay2) {
            IEngVEvent event = EventFactory.createTaggedEvent("fastplay_triggered", asset.assetId, asset.uuid, CommonUtil.getNetworkTypeName(context));
            event.reset();
            eventSink.buildUri(event);
        }
        asset.bitrate = streamId;
        insertAsset(asset);
        return asset;
    }

    /**
     * Returns the same QueueImpl instance as getQueue, typed as AssetQueue.
     */
    @Override
    public AssetQueue getQueue2() {
        return queue;
    }

    @Override
    public IAssetProvider getActiveAssets() {
        // Double-checked creation: the outer test skips the lock once the provider exists, and the
        // inner test keeps two threads that both saw null from building two providers.
        if (parsingProvider == null) {
            synchronized (this) {
                if (parsingProvider == null) {
                    parsingProvider = new ParsingQueueProvider();
                }
            }
        }
        return parsingProvider;
    }

    @Override
    public IAssetProvider getCompletedAssets() {
        return expiredProvider;
    }

    @Override
    public IAssetProvider getExpiredAssets() {
        return downloadedProvider;
    }

    @Override
    public IAssetProvider getPendingAssets() {
        return deferredProvider;
    }

    @Override
    public IPlaylistManager getPlaylistManager() {
        return this.playlistManager;
    }

    /**
     * Casts to IEngVAsset, so any other IAsset implementation throws ClassCastException. The
     * update uses the non-silent internal URI.
     */
    @Override
    public void update(IAsset asset) {
        updateAsset((IEngVAsset) asset, false);
    }

    @Override
    public void expireAsset(IAsset file) {
        // A null asset is ignored. Otherwise the asset's getType() value is used as the row id.
        if (file == null)
            return;
        expireAssetById(file.getType());
    }

    @Override
    public void expireAssetById(int assetId) {
        ContentResolver res = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(expireUri(), assetId);
        // The values sent are empty, so the id in the URI is the only data in this request.
        res.update(uri, new ContentValues(), null, null);
    }

    @Override
    public IIdentifier get(final int assetId){
        // Reads the single row at /content/<id> through queryPaged with a one-off provider. With a
        // null sort order, queryPaged pages by _id ASC. The first element is returned, or null
        // when nothing matched; it can also be null if the row's contentType is neither 1 nor 4.
        List<IIdentifier> rtnList = queryPaged(new EmptyAssetProvider() {
            @Override
            public Cursor queryAssets(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                ContentResolver res = context.getContentResolver();
                Uri uri = ContentUris.withAppendedId(Uri.parse(toContentUri(contentAuthority) + "/content"), assetId);
                return res.query(uri, projection, selection, selectionArgs, sortOrder);
            }
        }, null);
        return rtnList.isEmpty() ? null : rtnList.get(0) ;
    }

    /**
     * Prepares a new asset and inserts it at /content. The order matters: every setter runs before
     * toContentValues is called, so their values reach the inserted row. The row id is written
     * back onto the asset only after the insert succeeds. A null URI from the insert throws
     * AssetCreationFailedException, and no id is set on the asset.
     */
    public final boolean insertAsset(IEngVAsset asset) throws AssetCreationFailedException {
        asset.setIdentifier(contentAuthority);
        String path = AssetFileHelper.buildFilePath(asset, fileManager, dataHelper, context);
        // Type 4 gets a segmented path plus setRetryCount(-3) and setPaused(false). Type 1 gets a plain file path.
        // Any other type is inserted with no path set.
        if (asset.getTableId() == 4) {
            ((IEngVSegmentedFile) asset).setManifestUrl(path);
            asset.setRetryCount(-3);
            asset.setPaused(false);
        } else if (asset.getTableId() == 1) {
            ((IEngVFile) asset).setFilePath(path);
        }
        // One clock reading is used for setFileSize, modifyTime and creationTime, so all three
        // hold the same value.
        long now = clock.getDuration();
        asset.setFileSize(now);
        // deleteAfter starts at Long.MAX_VALUE. The next two setters take their values from the
        // backplane settings.
        asset.setDeleteAfter(Long.MAX_VALUE);
        asset.setLastUpdate(settings.getMaxDevices());
        asset.setLastWatched(settings.getHeartbeatInterval());
        // For an IEngVAsset this is the asset's own toContentValues, so the two timestamps are
        // added on top of those values.
        ContentValues values = toContentValues(asset);
        values.put("modifyTime", Long.valueOf(now));
        values.put("creationTime", Long.valueOf(now));
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.debug("inserting into db:  " + asset.getUniqueKey());
        Uri uri = context.getContentResolver().insert(contentUri(), values);
        if (uri == null) {
            throw new AssetCreationFailedException("DB creation error");
        }
        // The new row id is the second path segment of the returned uri.
        int rowId = Integer.parseInt(uri.getPathSegments().get(1));
        // Expiry is refreshed only after the provider has returned a URI for the new row.
        ExpiryWorker.refreshExpiry(context);
        asset.setIdentifierType(rowId);
        return false;
    }

    /**
     * Asks for deletion through an update on /assets/delete/<id> whose only value is
     * delete_reason, one of the DeletionManager type constants. It uses the resolver of the ctx
     * argument, not the stored context.
     */
    public final void requestDelete(Context ctx, int assetId, int reason) {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
            CnCLogger.Log.info("requesting delete on " + assetId);
        ContentValues values = new ContentValues();
        values.put("delete_reason", Integer.valueOf(reason));
        ctx.getContentResolver().update(ContentUris.withAppendedId(assetsDeleteUri(), assetId), values, null, null);
    }

    /**
     * An IEngVAsset supplies its own values. Any other IAsset is mapped field by field below, and
     * null gives an empty ContentValues.
     */
    public final ContentValues toContentValues(IAsset value) {
        ContentValues update;
        if (value instanceof IEngVAsset) {
            update = ((IEngVAsset) value).toContentValues();
        } else {
            update = new ContentValues();
            if (value != null) {
                // Column names do not match getter names one to one: getStartTime goes to
                // firstPlayTime, getSizeBytes to endWindow, and getDownloadedBytes to ead.
                // updateAssetInfo writes the same columns from the same getters.
                update.put("firstPlayTime", Long.valueOf(value.getStartTime()));
                update.put("description", value.getDescription());
                update.put("startWindow", Long.valueOf(value.getDateAdded()));
                update.put("ead", Long.valueOf(value.getDownloadedBytes()));
                update.put("eap", Long.valueOf(value.getTotalBytes()));
                update.put("endWindow", Long.valueOf(value.getSizeBytes()));
                update.put("customHeaders", CommonUtil.bundleToJson(value.getExtras(), "headers"));
                update.put("assetDownloadLimit", Integer.valueOf(value.getRetryCount()));

                // Segmented assets also write bitrate, audio_bitrate, resolution, targetDuration,
                // hlsFragmentCount and fastplay. IFile values add nothing beyond the common
                // columns.
                if (value instanceof ISegmentedAsset) {
                    ISegmentedAsset v = (ISegmentedAsset) value;
                    update.put("bitrate", Long.valueOf(v.getTotalSize()));
                    update.put("audio_bitrate", Long.valueOf(v.getSegmentDuration()));
                    update.put("resolution", v.getResolution());
                    update.put("targetDuration", Long.valueOf(v.getStartOffset()));
                    update.put("hlsFragmentCount", Integer.valueOf(v.getQualityLevel()));
                    update.put("assetDownloadLimit", Integer.valueOf(value.getRetryCount()));
                    update.put("fastplay", Boolean.valueOf(v.isFastPlay()));
                } else if (value instanceof IFile) {
                }
            }
        }
        return update;
    }

    /**
     * See interface
     */
    @Override
    public boolean updateFromParser(IEngVAsset asset) {
        Uri uri;
        // The parser path uses the static parserUpdateUri with the asset's getType() id and the
        // asset's own content values.
        uri = ContentUris.withAppendedId(parserUpdateUri(contentAuthority), asset.getType());
        return updateRow(uri, asset.toContentValues());
    }

    /**
     * See interface
     */
    @Override
    public void deleteAsset(IAsset file) {
        // There is no null check here, unlike deleteAssetByUser, so a null file throws
        // NullPointerException.
        requestDelete(context, file.getType(), DeletionManager.TYPE_REMOTE);
    }

    /**
     * See interface
     */
    @Override
    public boolean updateAssetInfo(IAsset file) {
        // Writes nine asset columns plus modifyTime from the clock to /assets/update/<id>. Expiry
        // is refreshed only when updateRow reports a changed row. A null file returns false and
        // writes nothing.
        if (file != null) {
            final ContentValues update = new ContentValues();
            update.put("modifyTime", Long.valueOf(clock.getDuration()));
            update.put("description", file.getDescription());
            update.put("endWindow", Long.valueOf(file.getSizeBytes()));
            update.put("startWindow", Long.valueOf(file.getDateAdded()));
            update.put("eap", Long.valueOf(file.getTotalBytes()));
            update.put("ead", Long.valueOf(file.getDownloadedBytes()));
            update.put("customHeaders", CommonUtil.bundleToJson(file.getExtras(), "headers"));
            update.put("firstPlayTime", Long.valueOf(file.getStartTime()));
            update.put("assetDownloadLimit", Integer.valueOf(file.getRetryCount()));
            update.put("adSupport", Integer.valueOf(file.getAdSupport()));
            Uri uri = ContentUris.withAppendedId(assetsUpdateUri(), file.getType());
            boolean update_success = updateRow(uri, update);
            if (update_success) {
                ExpiryWorker.refreshExpiry(context);
            }
            return update_success;
        }
        return false;
    }

    /**
     * See interface
     */
    @Override
    public long getStorageUsed() {
        // Converts the byte total from getProgress to megabytes with CommonUtil.bytesToMb and
        // returns it as a long.
        return (long) CommonUtil.bytesToMb(getProgress());
    }

    @Override
    public void reload(){
        // Runs a full configureQueue with saveCompleted and saveQueued both false. The deletion
        // happens on a background thread, so the data may still be changing when this returns.
        configureQueue(false,false);
    }

    @Override
    public Cursor queryAssets(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Cursors returned here watch /assets/root. Notifications for child URIs such as those
        // sent by getNotifier reach them too, because Cursor.setNotificationUri observes
        // descendants. A null cursor from the resolver throws NullPointerException at
        // setNotificationUri.
        Uri contentUri = getContentUri();
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(contentUri, projection, selection, selectionArgs, sortOrder);
        c.setNotificationUri(resolver, contentUri);
        return c;
    }

    @Override
    public final Uri getContentUri() {
        return Uri.parse("content://" + contentAuthority + "/assets/root");
    }

    @Override
    public AssetNotifier getNotifier() {
        // Each call returns a new notifier. notifyAssetChanged signals /assets/root/<id>, a child
        // of the URI that queryAssets cursors watch.
        return new AssetNotifier() {
            @Override
            public void notifyAssetChanged(int assetId) {
                context.getContentResolver().notifyChange(ContentUris.withAppendedId(getContentUri(), assetId), null);
            }
        };
    }

    @Override
    public IIdentifier findAssetByUrl(final String url) {
        // Looks the asset up at /content/cid/<url>, with the url appended as given. Like get, it
        // returns the first identifier or null.
        List<IIdentifier> rtnList = queryPaged(new AssetStore.EmptyAssetProvider() {
            @Override
            public Cursor queryAssets(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                ContentResolver res = context.getContentResolver();
                Uri u = Uri.parse(toContentUri(contentAuthority) + "/content/cid/" + url);
                return res.query(u, projection, selection, selectionArgs, sortOrder);
            }
        }, null);
        return rtnList.isEmpty() ? null : rtnList.get(0) ;
    }

    @Override
    public Cursor queryFiltered(String[] projection, String selection, String[] selectionArgs) {
        return queryAssets(projection, selection, selectionArgs, null);
    }

    @Override
    public Cursor queryAll() {
        return queryAssets(null, null, null, null);
    }

    /**
     * Returns the assetId of each /content row whose errorType is above -2, filtered by the
     * permission test below. The list is empty unless CommonUtil.requiresBackplane returns true
     * for the current settings and client settings.
     */
    @Override
    public List<String> listCompletedIds(boolean duplicates) {
        List<String> rlist = new ArrayList<String>();
        if ( CommonUtil.requiresBackplane(getSettings(this), getFileManager(this)) )
        {
            Cursor cursor = null;
            try {
                ContentResolver resolver = context.getContentResolver();
                Uri uri = Uri.parse(toContentUri(getAuthority(this)) + "/content");
                cursor = resolver.query(uri, new String[]{"assetId", "downloadPermissionResponse"}, "errorType >-2", null, null);
                if (null != cursor) {
                    int index = cursor.getColumnIndex("assetId");
                    int permissionIndex = cursor.getColumnIndex("downloadPermissionResponse");
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(index);
                        // The permission column holds a serialized object, which
                        // AssetCursorWrapper reads back and this line casts to IAssetPermission.
                        IAssetPermission permission =  (IAssetPermission) Extensions.AssetCursorWrapper.getSerializedObject(cursor, permissionIndex);
                        // Rows with a null permission are always added, even as duplicates. Rows
                        // with a permission are skipped if isPermitted() is false, or if duplicates are
                        // unwanted and the id is already listed. For ids x, x where both rows have
                        // a permission and duplicates is false, the result is one x.
                        if ( permission != null && ( !permission.isPermitted() || ( !duplicates && rlist.contains(id) ) ) )
                            continue;
                        rlist.add(id);
                    }
                }
            } finally {
                if ( cursor != null && !cursor.isClosed() )
                    cursor.close();
            }
        }
        return rlist;
    }

    /**
     * Uses the same row filter as listCompletedIds, but with no backplane check and no permission
     * test. With duplicates false, ids x, y, x give [x, y]; with duplicates true, all three are
     * returned.
     */
    @Override
    public List<String> listPendingIds(boolean duplicates) {
        List<String> rlist = new ArrayList<String>();
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = Uri.parse(toContentUri(contentAuthority) + "/content");
            cursor = resolver.query(uri, new String[]{"assetId"}, "errorType >-2", null, null);
            if (null != cursor) {
                int index = cursor.getColumnIndex("assetId");
                while (cursor.moveToNext()) {
                    String id = cursor.getString(index);
                    if ( duplicates || ( !duplicates && !rlist.contains(id) ) )
                        rlist.add(id);
                }
            }
        } finally {
            if ( cursor != null && !cursor.isClosed() )
                cursor.close();
        }
        return rlist;
    }

    @Override
    public List<IIdentifier> findAssetsByGroup(final String groupId) {
        // Matches the assetId column against groupId as a bound argument, with the oldest
        // creationTime first. The null selection that queryPaged passes in is replaced here, and
        // the result can hold several identifiers.
        return queryPaged(new AssetStore.EmptyAssetProvider() {
            @Override
            public Cursor queryAssets(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                ContentResolver res = context.getContentResolver();
                Uri u = Uri.parse(toContentUri(contentAuthority) + "/content");
                return res.query(u, projection, "assetId=?", new String[]{groupId}, sortOrder);
            }
        }, "creationTime ASC");
    }

    /**
     * Provider base whose default queries return nothing; subclasses supply the query.
     */
    public abstract static class EmptyAssetProvider implements IAssetProvider {

        /**
         * Subclasses supply only queryAssets. queryPaged calls nothing else, so these stubs
         * returning null are never reached when a provider is used that way.
         */
        @Override
        public Cursor queryAll() {
            return null;
        }

        @Override
        public Uri getContentUri() {
            return null;
        }

        @Override
        public Cursor queryFiltered(String[] projection, String selection, String[] selectionArgs) {
            return null;
        }
    }

    /*
     * Reads the identifiers from the provider 250 rows at a time to keep memory use bounded.
     */
    public final List<IIdentifier> queryPaged(IAssetProvider provider, String sortOrder) {
        Cursor c = null;
        List<IIdentifier> assets = new ArrayList<IIdentifier>();

        int offset = 0;
        // An empty or null sort order falls back to _id ASC. A fixed order keeps the offset
        // windows from skipping or repeating rows between pages.
        sortOrder = TextUtils.isEmpty(sortOrder) ? "_id ASC" : sortOrder;
        // The page window travels inside the sort order text, for example "_id ASC LIMIT 0, 250"
        // and then "_id ASC LIMIT 250, 250".
        sortOrder = sortOrder + " LIMIT ";
        String limit = "0, 250";
        try {
            c = provider.queryAssets(null, null, null, sortOrder + limit);
            // The loop stops only on a null or empty page, so a partial page still triggers one
            // more query. With 600 rows, the pages hold 250, 250, 100 and then 0.
            while (c != null && c.getCount() > 0) {
                CnCLogger.Log.info(IAssetProvider.class.getName(), "retrieving paged results: ["+ c.getCount() +", " + limit + "]");
                if (c.moveToFirst()) {
                    do {
                        assets.add(identifierFromCursor(c));
                    } while (c.moveToNext());
                }
                offset += 250;
                limit = offset + ", 250";
                // Each page's cursor is closed before the next query replaces it. The finally
                // block closes whichever cursor is still open.
                c.close();
                c = provider.queryAssets(null, null, null, sortOrder + limit);
            }
        }catch ( Exception ex ) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.debug("Exception is gracefully handled.  Logging for tracking purposes.", ex);
        }
        finally {
            if ( c != null && !c.isClosed() )
                c.close();
        }

        return assets;
    }

    /**
     * Queue operations over the same provider: permission-gated enqueueing, row counts by
     * permission code or error state, and the update URIs used for complete, error, parse and
     * reset steps.
     */
    public final class QueueImpl implements AssetQueue {

        public final SegmentedAssetManager provider;
        public final VirtuosoEventQueue eventSink;

        /**
         * Create a Queue implementation
         * @param provider  the asset manager
         * @param sink  the event queue for the backplane
         */
        public QueueImpl(SegmentedAssetManager provider, VirtuosoEventQueue sink) {
            this.provider = provider;
            eventSink = sink;
        }

        /*
         *  Suffix appended to queue uris when the remote permission queue is enabled.
         */
        public final String getQueueSuffix() {
            // When isDebug is true, the complete, error, next, maxerror, add and reset URIs gain
            // this suffix; for example, /download/next becomes /download/nextrpq.
            if ( getSettings(AssetStore.this).isDebug() ) {
                return "rpq";
            }
            return "";
        }

        @Override
        public final Uri getContentUri() {
            return Uri.parse("content://" + contentAuthority + "/queue/queuedAssets");
        }
        @Override
        public final Uri getContentUri2() {
            return Uri.parse("content://" + contentAuthority + "/queue/observerchange");
        }
        @Override
        public final Uri getPlaylistUri() {
            return Uri.parse("content://" + contentAuthority + "/content/#");
        }
        public final Uri getCompleteUri() {
            return Uri.parse("content://" + contentAuthority + "/download/complete" + getQueueSuffix());
        }
        public final Uri getErrorUri() {
            return Uri.parse("content://" + contentAuthority + "/download/error" + getQueueSuffix());
        }
        public final Uri getNextDownloadUri() {
            return Uri.parse("content://" + contentAuthority + "/download/next" + getQueueSuffix());
        }
        public final Uri getMaxErrorUri() {
            return Uri.parse("content://" + contentAuthority + "/download/maxerror" + getQueueSuffix());
        }
        public final Uri getDownloaderUpdateUri() {
            return Uri.parse("content://" + contentAuthority + "/internal/downloaderupdate");
        }
        public final Uri getDownloaderSilentUri() {
            return Uri.parse("content://" + contentAuthority + "/internal/downloadersilentupdate");
        }
        public final Uri getParseCompleteUri() {
            return Uri.parse("content://" + contentAuthority + "/internal/parsecomplete");
        }

        public final Uri getQueuedUri() {
            return Uri.parse("content://" + contentAuthority + "/internal/queue/queuedAssets");
        }
        public final Uri getQueueAddUri() {
            return Uri.parse("content://" + contentAuthority + "/queue/add" + getQueueSuffix());
        }

        /**
         * The mode string is appended with no suffix. startQueue, resetQueueState, stopQueue and
         * clearQueue pass mac, mda, perm and mad. resetUri uses the isDebug suffix instead.
         */
        public final Uri resetUriFor(String mode) {
            return Uri.parse("content://" + contentAuthority + "/queue/reset" + mode);
        }
        public final Uri resetUri() {
            return Uri.parse("content://" + contentAuthority + "/queue/reset" + getQueueSuffix());
        }


        /**
         * Accepts -1 and 0, and Integer.MAX_VALUE as described below. Every other code returns
         * false, including 13, 14 and 17, which isPermissionGrantedStrict accepts. writeQueueEntry
         * passes this result to the observer as its second flag.
         */
        public final boolean isPermissionGranted( int permission ) {
            switch (permission) {
                case -1:
                case 0:
                    return true;
                case Integer.MAX_VALUE:
                    // Integer.MAX_VALUE marks an implicit permission; it counts only outside the permission queue mode.
                    return !getSettings(AssetStore.this).isDebug();
                default:
                    break;
            }
            return false;
        }



        /**
         * See interface
         */
        @Override
        public int getActiveCount() {
            // Counts queued rows whose downloadPermissionCode is -62. Only _id is projected
            // because only the count is used. A null cursor counts as 0, and query exceptions
            // reach the caller.
            Cursor c = null;
            try {
                ContentResolver resolver = context.getContentResolver();
                Uri uri = getContentUri();
                c = resolver.query(uri, new String[]{"_id"}, "downloadPermissionCode=-62", null, null);

                return c != null ? c.getCount() : 0;
            } finally {
                if (c != null && !c.isClosed())
                    c.close();
            }
        }

        /**
         * See interface
         */
        @Override
        public void enqueue(IAsset asset) {
            // Queues at position Integer.MAX_VALUE with no observer and userRequested true. The
            // call blocks until the permission check and the row write have finished.
            startPermissionTask(asset, Integer.MAX_VALUE, null);
        }

        public void startPermissionTask(IAsset present, int position, IQueue.IQueuedAssetPermissionObserver permissionObserver) {
            startPermissionTask(present, position, permissionObserver, true);
        }

        /*
        * Runs the permission check on the looper, waits for its result and writes the queue entry.
         */
        public void startPermissionTask(IAsset asset, int position, IQueue.IQueuedAssetPermissionObserver permissionObserver, boolean userRequested) {
            // A null asset is reported to the observer as not granted with code -1, and nothing is
            // written.
            if (asset == null) {
                CnCLogger.Log.warn("AddAt called with null asset");
                if ( permissionObserver != null )
                    permissionObserver.onPermissionChecked(false, false, asset, -1);
                return;
            }

            // The check is wrapped in a FutureTask, posted to the looper and awaited with get(),
            // so the calling thread waits for its result before the row is written.
            FutureTask<IAssetPermission> task = new FutureTask<IAssetPermission>(new PermissionCallable((IEngVAsset) asset, userRequested));
            CommonUtil.postToLooper(task);

            try {
                // Any failure in the check or the write is printed and swallowed, including a null
                // permission, which makes getPermissionCode throw. If the failure happens before
                // writeQueueEntry reaches its end, the observer is not called.
                writeQueueEntry(asset, position, task.get().getPermissionCode(), permissionObserver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Decides whether writeQueueEntry queues the asset. Codes -1, 0, 13, 14 and 17 pass, and
         * Integer.MAX_VALUE as noted below. For example, code 13 queues the asset, but the
         * observer's second flag is false.
         */
        public final boolean isPermissionGrantedStrict(int permissionValue) {
            switch (permissionValue) {
                case -1:
                case 0:
                case 13:
                case 14:
                case 17:
                    return true;
                case Integer.MAX_VALUE:
                    // Integer.MAX_VALUE marks an implicit permission; it counts only outside the permission queue mode.
                    return !getSettings(AssetStore.this).isDebug();
                default:
                    break;
            }
            return false;
        }

        /**
         * Records the result of a permission check. If granted, the row goes to /queue/add/<id>
         * with its position and pending true, the asset is refreshed from the row, and a
         * queue_for_download event is posted. If refused, the code and response are saved through
         * the silent path with pending false. Both paths may log at debug level and then notify
         * the observer.
         */
        public final void writeQueueEntry(
                IAsset asset, int position, final int permissionResponseValue, IQueue.IQueuedAssetPermissionObserver permissionObserver) {
            boolean permissionGranted = isPermissionGrantedStrict(permissionResponseValue);
            ContentValues update = contentValuesFor(AssetStore.this, asset);
            final IEngVAsset assetImpl = (IEngVAsset) asset;
            // The code written to the row is the asset's getRetryCount2 value, not the
            // permissionResponseValue argument, which only decides whether the asset is granted.
            int response = assetImpl.getRetryCount2();

            if (permissionGranted) {
                update.put("queuePosition", Integer.valueOf(position));
                // -1 skips the permission columns. 0 writes the code and response but leaves
                // errorType and errorCount unset. Any other value also writes errorType from the
                // download state.
                if (response != -1) {
                    update.put("downloadPermissionCode", Integer.valueOf(response));
                    if (response != 0) {
                        update.put("errorType", Integer.valueOf(asset.getDownloadState()));
                        // Forcing errorCount to 3 makes these rows match getRepeatedErrorCount's
                        // "errorCount>2" filter as soon as they are added.
                        if (response == -62
                                || response == -300
                                || response == -64 )
                            update.put("errorCount", Integer.valueOf(3));
                    }
                    update.put("downloadPermissionResponse", assetImpl.getLocalUrl());
                }
                int count;
                update.put("pending", Boolean.TRUE);
                Uri queueAddUri = ContentUris.withAppendedId(getQueueAddUri(), asset.getType());
                ContentResolver resolver = context.getContentResolver();
                count = resolver.update(queueAddUri, update, null, null);

                if ( count > 0 ) {
                    // Refresh from database in case trigger changed anything after insert.
                    IEngVAsset refreshed = (IEngVAsset) AssetStore.this.get(asset.getType());
                    // Copies three fields from the re-read row onto the caller's asset:
                    // getDownloadState into setRetryCount, isAvailable into setPaused and getSize
                    // into setQuality. If get returns null, the cast succeeds but the first call
                    // throws.
                    assetImpl.setRetryCount(refreshed.getDownloadState());
                    assetImpl.setPaused(refreshed.isAvailable());
                    assetImpl.setQuality(refreshed.getSize());
                }

                // Expiry is refreshed on the granted path even when the queue update changed no
                // rows.
                ExpiryWorker.refreshExpiry(context);
                // The event's network label here is just cellular or wifi, while the fastplay and
                // max-error events use CommonUtil.getNetworkTypeName.
                String networkTypeName = CommonUtil.NetworkUtil.isOnCellular(CommonUtil.getAppContext()) ? "cellular" : "wifi";
                IEngVEvent event = EventFactory.createTaggedEvent("queue_for_download",
                        asset.getAssetId(), asset.getUniqueKey(),
                        networkTypeName);
                getEventSink(AssetStore.this).buildUri(event);

            } else {
                update.put("downloadPermissionCode", Integer.valueOf(response));
                update.put("downloadPermissionResponse", assetImpl.getLocalUrl());
                update.put("pending", Boolean.FALSE);
                ContentResolver resolver = context.getContentResolver();
                Uri uri = ContentUris.withAppendedId(silentUpdateUriOf(AssetStore.this), asset.getType());
                int count = resolver.update(uri, update, null, null);
                // Exactly one row is expected. Any other count, including 0, is logged as a
                // warning, and the method still goes on to notify the observer.
                if (count != 1) {
                    CnCLogger.Log.warn("Could not update asset after permissions prevented queuing: " + asset.getUniqueKey() );
                }
            }
            if ( CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG) ) {
                IAssetPermission p = asset.getPermission();
                if ( p != null ) {
                    // For permission code 16, the permission's own response string is logged; for
                    // any other code, the argument code is described.
                    String reason = p.getPermissionCode() == 16 ?
                            p.getResponseString() :
                            IAssetPermission.PermissionCode.describe(permissionResponseValue) ;
                    CnCLogger.Log.debug("Permission check: response " + (permissionGranted ? "" : "not ") + "permitted. Download permission: " + reason + ". Response: " + p);
                }
            }
            if ( permissionObserver != null ) {
                // The first flag is the queueing decision and the second is isPermissionGranted on
                // the same code, so the two differ for 13, 14 and 17.
                permissionObserver.onPermissionChecked(permissionGranted, isPermissionGranted(permissionResponseValue), asset, permissionResponseValue);
            }


        }

        /**
         * Computes the permission for one asset on the looper. It ends in one of three ways: a
         * remote response, a locally made Integer.MAX_VALUE response, or a locally made -1
         * response. Each result is also stored on the asset.
         */
        public final class PermissionCallable implements Callable<IAssetPermission> {
            public final IEngVAsset asset;
            /**
             * Holds the userRequested value passed to startPermissionTask.
             */
            public final boolean forced;

            public PermissionCallable(IEngVAsset asset, boolean forcedPermission) {
                this.asset = asset;
                this.forced = forcedPermission;
            }

            @Override
            public IAssetPermission call() throws Exception {
                // The local check runs first. When it fails, the result is the -1 response
                // whatever the forced flag is.
                boolean permitted = CommonUtil.canDownloadAsset(asset, getSettings(AssetStore.this), getFileManager(AssetStore.this));
                // A remote request is made only when the local check passes and either forced or
                // isDebug is true. With both false, the response is built locally with code
                // Integer.MAX_VALUE.
                if ( permitted && ( forced || getSettings(AssetStore.this).isDebug() ) ) {
                    // Ask the backplane for the permission while holding the "PERM" sync lock.
                    Bundle b = new Bundle();
                    // Both workers are scheduled before the lock is taken, so they stay scheduled
                    // even if the request throws.
                    ScheduledRequestWorker.scheduleDownloadEndPermission(context);
                    ScheduledRequestWorker.scheduleDownloadRemoved(context);
                    try {
                        // The lock is released in finally, so a request that throws does not leave
                        // PERM held.
                        ScheduledRequestWorker.requestSyncLock(context, "PERM");

                        PermissionStartRequest req = new PermissionStartRequest(
                                asset.getAssetId(), asset.getUniqueKey(), asset.getRetryCount());
                        req.sendRequest(context, b);
                        IAssetPermission permission = req.getPermission();
                        asset.setPermission(permission);
                        // The permission's response code is copied into the asset's priority. A
                        // denied permission also copies its response status through setStatus2.
                        asset.setPriority(permission.getResponseCode());
                        if (permission.isDenied())
                            asset.setStatus2(permission.getResponseStatus());
                        return asset.getPermission();
                    } finally {
                        ScheduledRequestWorker.releaseSyncLock(context, "PERM");
                    }
                } else if ( permitted ) {
                    AssetPermissionResponse p = new AssetPermissionResponse(
                            Integer.MAX_VALUE,
                            Integer.MIN_VALUE, Integer.MIN_VALUE);
                    asset.setPermission(p);
                    return p;
                }
                AssetPermissionResponse p = new AssetPermissionResponse(
                        -1,
                        Integer.MIN_VALUE, Integer.MIN_VALUE);
                asset.setPermission(p);
                return p;
            }
        }

        /**
         * See interface
         */
        @Override
        public List<IIdentifier> getIdentifiers() {
            // Reads /internal/queue/queuedAssets in pages of 250, lowest queuePosition first.
            // queryPaged appends its LIMIT window to that order.
            IAssetProvider p = new EmptyAssetProvider() {
                @Override
                public Cursor queryAssets(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                    ContentResolver resolver = context.getContentResolver();
                    Uri uri = getQueuedUri();
                    return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
                }
            };
            return queryIdentifiers(AssetStore.this, p, "queuePosition ASC");
        }

        /**
         * See interface
         */
        @Override
        public void startQueue() {
            // Sends an empty update to the mac reset URI. Failures are logged only at debug level
            // and are otherwise ignored.
            try {
                ContentResolver resolver = context.getContentResolver();
                resolver.update(resetUriFor("mac"), new ContentValues(), null, null);
            } catch (Exception e) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.debug("Exception is gracefully handled.  Logging for tracking.", e);
            }
        }

        /**
         * See interface
         */
        @Override
        public int size() {
            // Counts every row of /queue/queuedAssets. Unlike the other counters, it catches query
            // failures, logs a warning and returns 0.
            int size = 0;
            Cursor c = null;
            try {
                ContentResolver resolver = context.getContentResolver();
                Uri uri = getContentUri();
                c = resolver.query(uri, new String[]{"_id"}, null, null, null);
                if (c != null)
                    size = c.getCount();
            } catch (Exception e) {
                CnCLogger.Log.warn("Database issue getting cursor in queue.size()", e);
            } finally {
                if (c != null && !c.isClosed())
                    c.close();
            }
            return size;
        }

        /**
         * Return the number of assets with more than two errors.
         * @return an integer > -1
         */
        @Override
        public int getRepeatedErrorCount() {
            // errorCount>2 means 3 or more, so a row with 2 errors is not counted. A null cursor
            // gives 0, and query exceptions reach the caller.
            Cursor c = null;
            try {
                ContentResolver resolver = context.getContentResolver();
                Uri uri = getContentUri();
                c = resolver.query(uri, new String[]{"_id"}, "errorCount>2", null, null);

                int count = c != null ? c.getCount() : 0;
                return count;
            } finally {
                if (c != null && !c.isClosed())
                    c.close();
            }
        }

        /**
         * Return the number of fast play assets that are not yet ready.
         * @return an integer > -1
         */
        @Override
        public int getFastPlayNotReadyCount() {
            // Counts queued rows with fastplay set and fastPlayReady still 0. A null cursor gives
            // 0.
            Cursor c = null;
            try {
                ContentResolver resolver = context.getContentResolver();
                Uri uri = getContentUri();
                c = resolver.query(uri, new String[]{"_id"},
                        "(fastplay = 1 ) AND (fastPlayReady = 0)",
                        null, null);

                return c != null ? c.getCount() : 0;
            } finally {
                if (c != null && !c.isClosed())
                    c.close();
            }
        }

        /**
         * Return the number of queued assets with permission code -64.
         * @return an integer > -1
         */
        @Override
        public int getSize() {
            // Follows the same pattern as getActiveCount with code -64. writeQueueEntry also
            // forces errorCount to 3 for this code.
            Cursor c = null;
            try {
                ContentResolver resolver = context.getContentResolver();
                Uri uri = getContentUri();
                c = resolver.query(uri, new String[]{"_id"}, "downloadPermissionCode=-64", null, null);

                return c != null ? c.getCount() : 0;
            } finally {
                if (c != null && !c.isClosed())
                    c.close();
            }
        }

        /**
         * Return the number of queued assets with permission code -61.
         * @return an integer > -1
         */
        @Override
        public int getQueuedCount() {
            // Follows the same pattern as getActiveCount, counting rows whose
            // downloadPermissionCode is -61.
            Cursor c = null;
            try {
                ContentResolver resolver = context.getContentResolver();
                Uri uri = getContentUri();
                c = resolver.query(uri, new String[]{"_id"}, "downloadPermissionCode=-61", null, null);

                int count = c != null ? c.getCount() : 0;
                return count;
            } finally {
                if (c != null && !c.isClosed())
                    c.close();
            }
        }

        @Override
        public void resetQueueState(){

            try {
                // Sends an empty update to the mda reset URI. Failures are logged only at debug
                // level.
                context.getContentResolver().update(resetUriFor("mda"), new ContentValues(), null, null);
            } catch (Exception e) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.debug("Exception is gracefully handled.  Logging for tracking.", e);
            }
        }

        /**
         * Reads contentState for the row at /content/<id>. It returns -1 when the row is missing
         * or the query fails, so callers cannot tell those cases from a stored -1.
         */
        @Override
        public int getAssetState(int assetId) {
            Cursor c = null;
            try {
                ContentResolver resolver = context.getContentResolver();
                Uri uri = ContentUris.withAppendedId(Uri.parse(toContentUri(contentAuthority) + "/content"), assetId);
                c = resolver.query(uri, new String[]{"contentState"}, null, null, null);
                if (c != null && c.moveToFirst()) {
                    int state = c.getInt(0);
                    c.close();
                    return state;
                }
            } catch (Exception e) {
                CnCLogger.Log.error("Problem retrieving state", e);
            } finally {
                if (c != null && !c.isClosed())
                    c.close();
            }
            return -1;
        }

        @Override
        public Cursor queryAssets(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Cursors from this queue watch /queue/queuedAssets. A null cursor from the resolver
            // throws NullPointerException at setNotificationUri.
            Uri contentUri = getContentUri();
            ContentResolver resolver = context.getContentResolver();
            Cursor c = resolver.query(contentUri, projection, selection, selectionArgs, sortOrder);
            c.setNotificationUri(resolver, contentUri);
            return c;
        }

        @Override
        public Cursor queryFiltered(String[] projection, String selection, String[] selectionArgs) {
            return queryAssets(projection, selection, selectionArgs, null);
        }

        @Override
        public Cursor queryAll() {
            return queryAssets(null, null, null, null);
        }

        /**
         * Reports a download error for the asset, through the max error path once its error count reaches the limit.
         * @param asset  the asset that failed
         */
        @Override
        public boolean markDownloadError(IEngVAsset asset) {
            Uri uri;
            // Compares getEndTime with DownloadEngine.maxRetries. If maxRetries were 3, an asset
            // at 3 would go to the maxerror URI and one at 2 to the plain error URI. Both URIs
            // carry the isDebug suffix.
            if (asset.getEndTime() >= DownloadEngine.maxRetries) {
                uri = ContentUris.withAppendedId(getMaxErrorUri(), asset.getType());
            } else {
                uri = ContentUris.withAppendedId(getErrorUri(), asset.getType());
            }

            // The values come from contentValuesFor, which for an IEngVAsset is the asset's own
            // toContentValues. The result is true when at least one row changed.
            return applyUpdate(AssetStore.this, uri, contentValuesFor(AssetStore.this, asset));
        }


        @Override
        public boolean updateFromDownloader(IEngVAsset asset, boolean silent) {

            ContentValues update = asset.toContentValues();
            // The silent flag only picks between the two downloader URIs; the values are the same
            // either way.
            Uri uri = ContentUris.withAppendedId(silent ? getDownloaderSilentUri() : getDownloaderUpdateUri(), asset.getType());
            return applyUpdate(AssetStore.this, uri, update);
        }

        /**
         * Marks the asset's download complete.
         *
         * @param asset  the downloaded asset
         */
        @Override
        public boolean markDownloadComplete(IEngVAsset asset) {
            ContentValues update = contentValuesFor(AssetStore.this, asset);

            // Uses the complete URI, which gains the rpq suffix when isDebug is true. The result
            // is true when at least one row changed.
            Uri uri = ContentUris.withAppendedId(getCompleteUri(), asset.getType());
            return applyUpdate(AssetStore.this, uri, update);
        }

        @Override
        public boolean resetQueueEntry(int assetId) {
            boolean reset = false;
            /*
            * Resets the queue entry of the asset; a reset after the maximum number of errors is reported as an event.
            */
            Cursor cursor = null;
            try {
                ContentResolver resolver = context.getContentResolver();
                Uri uri = getPlaylistUri();
                cursor  = resolver.query(ContentUris.withAppendedId(uri, assetId),
                        null,
                        null,
                        null,
                        null);
                // If the row can be read, its getEndTime decides whether this counts as a
                // max-error reset. A value of 3 or more, for example 4, sends a max_error_reset
                // event after a successful reset; a value of 2 does not.
                if ( cursor != null && cursor.moveToFirst() ) {
                    IAsset playListItem = (IAsset) readIdentifier(cursor);
                    cursor.close();

                    boolean maxError = playListItem.getEndTime() >= 3L ;
                    Uri u = ContentUris.withAppendedId(resetUri(), assetId);

                    // Success means exactly one row changed, so a result of 0 or 2 both count as
                    // failure.
                    reset = resolver.update(u, new ContentValues(), null, null) == 1;

                    if ( reset && maxError ) {
                        try {
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                CnCLogger.Log.debug("Reporting max errors reset log event.");

                            IEngVEvent event = EventFactory.createTaggedEvent("max_error_reset", playListItem.getAssetId(), playListItem.getUniqueKey(), CommonUtil.getNetworkTypeName(context));
                            eventSink.buildUri(event);
                        } catch (Exception ee) {
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                CnCLogger.Log.debug("Exception is gracefully handled.  Logging for tracking.", ee);
                        }
                    }
                } else {
                    // If the row cannot be read, the reset is still attempted, but no event is
                    // sent.
                    Uri u = ContentUris.withAppendedId(resetUri(), assetId);
                    reset = resolver.update(u, new ContentValues(), null, null) == 1;
                }
            } catch (Exception e) {
                // Any exception from the query or the reset update reports false. Event failures
                // are caught separately above and do not change the result.
                reset = false;
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.debug("Exception is gracefully handled.  Logging for tracking.", e);
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }

            return reset;
        }

        /**
         * See interface
         */
        @Override
        public void stopQueue() {

            try {
                ContentResolver resolver = context.getContentResolver();

                // Sends an empty update to the perm reset URI. Failures are logged only at debug
                // level.
                resolver.update(resetUriFor("perm"), new ContentValues(), null, null);
            } catch (Exception e) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.debug("Exception is gracefully handled.  Logging for tracking.", e);
            }
        }

        /**
         * See interface
         */
        @Override
        public void clearQueue() {

            try {

                ContentResolver resolver = context.getContentResolver();
                // Sends an empty update to the mad reset URI. Failures are logged only at debug
                // level.
                resolver.update(resetUriFor("mad"), new ContentValues(), null, null);
            } catch (Exception e) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.debug("Exception is gracefully handled.  Logging for tracking.", e);
            }
        }

        /**
         * See interface
         */
        @Override
        public IIdentifier getCurrentIdentifier() {
            Cursor c = null;
            IIdentifier asset = null;
            try {
                ContentResolver resolver = context.getContentResolver();
                // Takes the first row of the next-download URI by queuePosition. It returns null
                // when there are no rows or on any error.
                c = resolver.query(getNextDownloadUri(), null, null, null, "queuePosition ASC");
                if (c != null && c.moveToFirst()) {
                    asset = readIdentifier(c);
                    c.close();
                }
            } catch (Exception e) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.debug("Exception is gracefully handled.  Logging for tracking.", e);
            } finally {
                if (c != null && !c.isClosed())
                    c.close();
            }
            return asset;
        }

        @Override
        public void requestPermission(IAsset asset, IQueue.IQueuedAssetPermissionObserver observer, boolean forced) {
            // Like enqueue, but with the caller's observer and forced flag. The position is
            // Integer.MAX_VALUE.
            this.startPermissionTask(asset, Integer.MAX_VALUE, observer, forced);
        }

        /**
         * See interface
         */
        @Override
        public void enqueue2(IAsset asset) {

            // Marks the parse as complete with an update on /internal/parsecomplete/<id>. It then
            // copies the download state, availability and size from the re-read row onto the
            // asset, as writeQueueEntry does after a queue add.
            ContentValues update = contentValuesFor(AssetStore.this, asset);

            ContentResolver resolver = context.getContentResolver();
            Uri uri = ContentUris.withAppendedId(getParseCompleteUri(), asset.getType());
            int count = resolver.update(uri, update, null, null);
            if ( count > 0 ) {
                IEngVAsset refreshed = (IEngVAsset) AssetStore.this.get(asset.getType());
                IEngVAsset asEngAsset = (IEngVAsset) asset;
                asEngAsset.setRetryCount(refreshed.getDownloadState());
                if ( CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG) )
                    CnCLogger.Log.debug("After marking parse complete, download status : " + refreshed.getDownloadState());
                asEngAsset.setPaused(refreshed.isAvailable());
                asEngAsset.setQuality(refreshed.getSize());
            } else {
                // If no row changed, nothing is copied back and only a warning with the id is
                // logged.
                CnCLogger.Log.warn("Could not set parse complete on asset: " + asset.getType());
            }
        }
    }

    /**
     * Read-only view whose cursors watch /assets/downloaded.
     */
    public final class DownloadedAssetProvider implements IAssetProvider {

        @Override
        public final Uri getContentUri() {return Uri.parse("content://" + contentAuthority + "/assets/downloaded");}

        @Override
        public Cursor queryAssets(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Uri contentUri = getContentUri();
            ContentResolver resolver = context.getContentResolver();
            Cursor c = resolver.query(contentUri, projection, selection, selectionArgs, sortOrder);
            c.setNotificationUri(resolver, contentUri);
            return c;
        }

        @Override
        public Cursor queryAll() {
            return queryAssets(null, null, null, null);
        }

        @Override
        public Cursor queryFiltered(String[] projection, String selection, String[] selectionArgs) {
            return queryAssets(projection, selection, selectionArgs, null);
        }
    }
    /**
     * Read-only view whose cursors watch /assets/expiredAssets.
     */
    public final class ExpiredAssetProvider implements IAssetProvider {

        @Override
        public final Uri getContentUri() {return Uri.parse("content://" + contentAuthority + "/assets/expiredAssets");}

        @Override
        public Cursor queryAssets(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Uri contentUri = getContentUri();
            ContentResolver resolver = context.getContentResolver();
            Cursor c = resolver.query(contentUri, projection, selection, selectionArgs, sortOrder);
            c.setNotificationUri(resolver, contentUri);
            return c;
        }

        @Override
        public Cursor queryAll() {
            return queryAssets(null, null, null, null);
        }

        @Override
        public Cursor queryFiltered(String[] projection, String selection, String[] selectionArgs) {
            return queryAssets(projection, selection, selectionArgs, null);
        }

    }
    /**
     * Read-only view whose cursors watch /assets/deferred.
     */
    public final class DeferredAssetProvider implements IAssetProvider {

        @Override
        public final Uri getContentUri() {return Uri.parse("content://" + contentAuthority + "/assets/deferred");}

        @Override
        public Cursor queryAssets(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Uri contentUri = getContentUri();
            ContentResolver resolver = context.getContentResolver();
            Cursor c = resolver.query(contentUri, projection, selection, selectionArgs, sortOrder);
            c.setNotificationUri(resolver, contentUri);
            return c;
        }

        @Override
        public Cursor queryAll() {
            return queryAssets(null, null, null, null);
        }

        @Override
        public Cursor queryFiltered(String[] projection, String selection, String[] selectionArgs) {
            return queryAssets(projection, selection, selectionArgs, null);
        }
    }
    public final class ParsingQueueProvider implements IAssetProvider {

        @Override
        public final Uri getContentUri() {return Uri.parse("content://" + contentAuthority + "/queueParsing");}

        @Override
        public Cursor queryAll() {
            return queryAssets(null, null, null, null);
        }

        @Override
        public Cursor queryAssets(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Uri contentUri = getContentUri();
            ContentResolver resolver = context.getContentResolver();
            Cursor c = resolver.query(contentUri, projection, selection, selectionArgs, sortOrder);
            c.setNotificationUri(resolver, contentUri);
            return c;
        }

        @Override
        public Cursor queryFiltered(String[] projection, String selection, String[] selectionArgs) {
            // Unlike the other providers, queryFiltered here sorts by creationTime ASC, oldest
            // first, instead of passing a null sort order.
            return queryAssets(projection, selection, selectionArgs, "creationTime ASC");
        }
    }
}
