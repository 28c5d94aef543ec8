/*
 * Stores playlists and their item rows through a content provider, scoped by a queue name, and
 * drives the automatic creation of each playlist's next asset download. Control typically runs
 * from startPlaylists or setAutoDownload through findPlaylistsForAsset and nextPlaylistItem, which
 * choose the next item. It then goes to processNextAssets, which asks the playlist asset provider
 * what to do with each asset the engine lacks. Finally createNextDownloads and createAssetDownload
 * build the asset and record the outcome. Item and playlist states are stored as enum ordinals in
 * the "itemState" and "status" columns and are mirrored onto the in-memory objects. The engine
 * must be attached with attachAssetManager before any method that looks up or creates assets runs.
 */
package app.playlist;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.autodownload.PlaylistWorker;
import com.briridor.virtuososdk.client.AssetNoLongerAvailableException;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IBackgroundProcessingManager;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.autodownload.IPlaylistAssetProvider;
import com.briridor.virtuososdk.client.autodownload.IPlaylistItem;
import com.briridor.virtuososdk.client.autodownload.VirtuosoPlaylistAssetItem;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.internal.impl.AddAssetProcessor;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.asset.storage.AssetParamsBuilder;
import app.backplane.store.PlaylistColumns;
import app.backplane.store.PlaylistItemColumns;
import app.download.api.PlaybackTimer;
import app.download.api.SegmentedAssetManager;
import app.download.api.SegmentedFileCallback;
import app.download.api.playlist.PlaylistManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;

/**
 * Implements PlaylistManager on top of two provider tables: playlist rows under the playlist URI
 * and item rows under assetQueueUri, both derived from queueName. In item rows the "queueName"
 * column holds the owning playlist's name, which is why queries filter it with a playlist name.
 */
public class PlaylistStore implements PlaylistManager {

    /**
     * Builds both table URIs; it is the store's queue, not the name of an individual playlist.
     */
    public final String queueName;
    /**
     * Handed to AddAssetProcessor.create in createAssetDownload to build engine assets.
     */
    public final SegmentedFileCallback assetFactory;
    /**
     * Only getElapsed is used here, to stamp "pendingDate" in addItem.
     */
    public final PlaybackTimer clock;
    /**
     * Stays null until attachAssetManager runs; findAsset and the failure path of
     * createAssetDownload dereference it.
     */
    public SegmentedAssetManager engine;
    public final Context context;
    public final ContentResolver resolver;
    /**
     * Item-table URI fixed at construction; single rows are addressed by appending a row id with
     * ContentUris.
     */
    public final Uri assetQueueUri;
    /**
     * Wall-clock milliseconds of the last engine status with state 1; -1 means none has been seen,
     * which suppresses the first check in onEngineStatusChanged.
     */
    public long lastCheckTime = -1;

    /**
     *Constructor for PlaylistStore
     * @param context application context
     * @param queue playlist queueName
     * @param factory SegmentFileCallback object
     * @param clock clock to get dates and timestamps
     */
    public PlaylistStore(Context context, String queue, SegmentedFileCallback factory, PlaybackTimer clock)
    {
        this.context = context;
        queueName = queue;
        // The resolver is taken once here, while updateItem and updateItemStatus fetch it again
        // from the context on each call.
        resolver = context.getContentResolver();
        assetQueueUri = PlaylistItemColumns.PlaylistItemUris.playlistItemUri(queue);
        assetFactory = factory;
        this.clock = clock;
    }

    /**
     * Checks in db for pending playlist items
     * @return boolean true if exists false otherwise
     */
    public final boolean hasQueueItems() {
        // Only the row count matters; no column is read.
        Cursor items=null;
        try {
            //Check for pending items
            items = resolver.query(assetQueueUri,PlaylistItemColumns.columns,
            PlaylistItemColumns.PlaylistItemSelections.pendingSelection,null,null);
            // A null cursor counts as no items, and the finally block closes the cursor even on
            // the early return.
            if (items!=null&&items.getCount()>0)
                return true;

        }finally {
            if (items!=null&&!items.isClosed())
                items.close();
        }
        return false;
    }

    /**
     * Sets pending flag for playlist item
     * @param pl playlist
     * @param item playlistitem
     * @param pending flag to set to db
     * @return boolean true if was able to update the item else false
     */
    public final boolean updatePending(Playlist pl, app.download.api.playlist.PlaylistItem item, boolean pending){
        // The flag is stored as 1 or 0 rather than as a boolean.
        ContentValues values = new ContentValues();
        values.put("pending", pending?1:0);
        // Rows are matched on the playlist id in the "queueName" column plus the asset id, so
        // every row for that asset in that playlist is updated.
        final int rowsUpdated = resolver.update(assetQueueUri, values,"queueName=? AND assetId=?", new String[]{pl.getPlaylistId(), item.getAssetId()});
        final boolean updated= rowsUpdated>0;
        if (updated){
            // The in-memory selected flag follows the database only when at least one row changed,
            // so a failed update leaves the object untouched.
            item.setSelected(pending);
        }
        return updated;
    }

    /**
     * Queries the plalistItem to find all items in queue
     * @param name thwe name of the playlist to query for
     * @return Cursor for all items in stored in the playlist
     */
    public final Cursor queryQueue(String name){
        // The caller owns the returned cursor and must close it; getPlaylist and queryPlaylists
        // close it in their finally blocks.
        return resolver.query(assetQueueUri,PlaylistItemColumns.columns,"queueName=?",  new String[]{name}, null);
    }

    /**
     * gets list of autodownload playlists
     * @return returns a list of playlists which have autodownload status
     */
    public List<app.download.api.playlist.Playlist> getAutodownloadPlaylists(){
        // Filters on the raw stored ordinal, so reordering Common.PlaylistStatus would change
        // which playlists this returns.
        return queryPlaylists("status=2",null);
    }

    /**
     * Gets a playlist with the queue specific name
     * @param playlistName the specific name of the playlist
     * @return returns the playlist object for the specific queue name
     */
    public app.download.api.playlist.Playlist getPlaylist(String playlistName) {
        // Both cursors are closed in the finally block right after the Playlist constructor
        // returns, so anything the Playlist needs from them must be read during construction.
        Cursor c=null,queueItems=null;
        try {
            // The lookup is by the "name" column; when no row matches, the item table is never
            // queried and null is returned.
            c= resolver.query(PlaylistColumns.PlaylistUris.playlistUri(queueName),PlaylistColumns.columns,"name=?",  new String[]{playlistName}, null);
            if (c!=null&&c.getCount()>0){
                queueItems=queryQueue(playlistName);
                return new Playlist(playlistName,queueItems,c);
            }
        } finally {
            if (queueItems!=null&&!queueItems.isClosed())
                queueItems.close();
            if (c!=null&&!c.isClosed())
                c.close();
        }
        return null;
    }

    /**
     * Resumes processing of playlists which have pending items
     */
    @Override
    public synchronized void startPlaylists() {
        // Synchronized so two callers cannot run the recovery pass at once. Pending rows trigger a
        // retry of failed autodownload playlists before pinned items are resolved.
        if (hasQueueItems()){
            //If we were previously running an item need to make sure playlists and items are in
            //correct state
            setAutoDownload(false);
        }

        // Resolve the playlists of each pinned pending item and clear the pending flag of the
        // items for that asset once resolved
        List<PlaylistItem> items = getAllPlaylistItems();
        // The list is a snapshot taken before the loop, so rows cleared for one pinned item still
        // appear in it; a second pinned row with the same asset id is resolved again.
        if (items.size()>0){
            for(PlaylistItem item:items){
                if (item.isPinned()){
                    boolean resolved = resolvePlaylistsForAsset(item);
                    if (resolved){
                        for(PlaylistItem i:items){
                            if (i.getAssetId().equals(item.getAssetId())){
                                // Inside this branch resolved is true, so the flag is always
                                // written as 0. Example: pending rows A in P1 (pinned), A in P2
                                // and B in P1; resolving A clears both A rows and leaves B
                                // pending.
                                updatePending(i.playlist, i, !resolved);
                            }
                        }
                    }
                    // Runs after every pinned item, whether or not it resolved, so failed
                    // autodownload playlists are retried each time.
                    setAutoDownload(false);
                }
            }
        }
    }

    /**
     * Marks items whose creation was in process as created if the asset exists, otherwise as failed
     */
    @Override
    public void stopPlaylists() {
        // Settles items left in create-in-process state, for example when processing stopped
        // during createAssetDownload.
        Cursor toFail =null;
        try {
            toFail= resolver.query(assetQueueUri,PlaylistItemColumns.columns,PlaylistItemColumns.PlaylistItemSelections.createInProcessSelection,
                    null,null);


            if (toFail!=null&&toFail.getCount()>0) {
                // moveToFirst is needed before the do-while, and getCount() > 0 guarantees a first
                // row exists.
                toFail.moveToFirst();
                int assetIdIndex = toFail.getColumnIndex("assetId");
                int rowIndex = toFail.getColumnIndex("_id");
                do {
                    ContentValues cv= new ContentValues();
                    String assetId = toFail.getString(assetIdIndex);
                    int rowId=toFail.getInt(rowIndex);
                    // The outcome depends only on whether the engine holds an asset grouped under
                    // that id. Creation that finished before the interruption becomes CREATED, and
                    // anything else becomes CREATE_FAILED.
                    Common.PlaylistItemStatus status = null!=findAsset(assetId) ?
                            Common.PlaylistItemStatus.CREATED : Common.PlaylistItemStatus.CREATE_FAILED;

                    cv.put("itemState",status.ordinal());
                    // Each row is updated by its own _id appended to the URI, so the selection is
                    // null.
                    resolver.update(ContentUris.withAppendedId(assetQueueUri, rowId), cv, null, null);
                } while(toFail.moveToNext());
            }
        }finally{
            if (toFail!=null&&!toFail.isClosed())
                toFail.close();
        }
    }

    /**
     * A null name returns without touching the database. Otherwise pending, a pendingDate from the
     * clock's elapsed value, an optional playbackDate, deleted=1 and expired=watched are written
     * to the rows matched by createdAssetSelection with name as its argument.
     */
    @Override
    public void addItem(String name, long pendingDate, boolean watched) {
        if (name == null){
            return;
        }

        ContentValues values = new ContentValues();
        values.put("pending", true);
        values.put("pendingDate",clock.getElapsed());
        // Zero or negative values leave the stored playbackDate unchanged.
        if (pendingDate>0){
            // The value is treated as seconds, so a pendingDate of 90 is stored as 90000.
            long playbackDate=pendingDate*1000;//Convert to system clock time
            values.put("playbackDate", playbackDate);
        }
        values.put("deleted", 1);
        values.put("expired", watched);
        resolver.update(PlaylistItemColumns.PlaylistItemUris.playlistItemUri(queueName), values, PlaylistItemColumns.PlaylistItemSelections.createdAssetSelection, new String[]{name});
    }

    /**
     * Retries the autodownload playlists which have items whose creation failed. A playlist
     * for which no further item can be downloaded is marked as having no assets remaining.
     * @param autoDownload  not used
     */
    @Override
    public void setAutoDownload(boolean autoDownload) {
        // For each autodownload playlist, every item that failed creation and is not pinned is
        // retried. A playlist with no retryable item, or whose retry found nothing to download, is
        // set to NO_ASSETS_REMAINING.
        List<app.download.api.playlist.Playlist> autodownloadLists=getAutodownloadPlaylists();

        if (autodownloadLists.size()==0)
            return;

        for(app.download.api.playlist.Playlist pl:autodownloadLists) {
            Playlist playlist=(Playlist) pl;
            boolean handledItem = false;
            // Iterates the playlist items returned by getStatus(), checking each one's stored
            // status.
            for(app.download.api.playlist.PlaylistItem item:pl.getStatus()){
                if (item.getStatus()== Common.PlaylistItemStatus.CREATE_FAILED&&!item.isPinned()){
                    handledItem = true;
                    //Check if we have more items to try
                    boolean itemFound=false;
                    // Bounds the retry loop by the number of items in the playlist, so a provider
                    // that keeps answering not found cannot loop forever.
                    int count=pl.getPlaylistItems().size();
                    int i0=0;
                    // The loop repeats only through the continue taken when the provider reports
                    // the asset as not found; every other path breaks or returns.
                    while(i0<count&&!itemFound){
                        i0++;
                        // Passing true skips the eligibility check, so the item after the failed
                        // one is looked up unconditionally.
                        PlaylistDownload pld=nextPlaylistItem(playlist, item, true);
                        if (pld!=null){
                            //we have item find the asset id fetch the asset
                            Map<String, PlaylistDownload> newItem = new HashMap<>();
                            newItem.put(pld.assetId, pld);
                            PendingDownloads result=processNextAssets(newItem);
                            if (result.itemNotFound){
                                //Will need to try next item.
                                continue;
                            }else if (result.cancelled){
                                //This playlist could not continue, downloading was cancelled
                                itemFound=true;//So playlist status is not updated
                                break;

                            }else if (result.tryAgainLater){
                                // Returning here also skips every remaining playlist in this pass,
                                // not just the current one.
                                return;//provider asked to try again later
                            }
                            // If the next asset is already in the engine, processNextAssets adds
                            // no download, so control reaches the break below with itemFound still
                            // false.
                            if (null!=result.getDownloads()&&result.getDownloads().size()!=0){
                                createNextDownloads(result.getDownloads(), true);
                                setPlaylistStatus(playlist,Common.PlaylistStatus.ACTIVE);
                                itemFound=true;
                                break;
                            }
                        }
                        //Nothing to download for this item
                        break;
                    }
                    // Reached after a not-found streak of count passes, or when no next item or no
                    // download was produced.
                    if (!itemFound){
                        //Could not find any more items to retry.
                        setPlaylistStatus(playlist,Common.PlaylistStatus.NO_ASSETS_REMAINING);
                    }
                }
            }
            // Covers playlists with no failed, unpinned item at all.
            if (!handledItem){//No failed item to retry
                setPlaylistStatus(playlist,Common.PlaylistStatus.NO_ASSETS_REMAINING);
            }
        }
    }

    @Override
    public void refreshPlaylists() {
        // Schedules worker processing with true; clearItems and onEngineStatusChanged pass false.
        PlaylistWorker.enqueueProcessing(context, true);
    }

    /**
     * Marks the playlist items of an asset as download complete
     */
    @Override
    public void removeItem(String name, long complete) {
        // The name argument is an asset id. The complete value is written to every item row of
        // that asset across all playlists, and any row not yet CREATED is forced to CREATED.
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
            CnCLogger.Log.info("updating download complete for playlist items with assetId: " + name);
        }
        Cursor assetQueue=null;
        try {
            assetQueue=resolver.query(assetQueueUri, PlaylistItemColumns.columns, "assetId=?", new String[]{name}, null);
            if (assetQueue!=null&&assetQueue.getCount()>0){
                int matchingItems = assetQueue.getCount();
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.info("Marking " + matchingItems + " playlist items as download complete for assetId: " + name);
                }
                for(boolean more=assetQueue.moveToFirst();more;more=assetQueue.moveToNext()){
                    long id=assetQueue.getLong(assetQueue.getColumnIndex("_id"));
                    // The stored ordinal is mapped back through values(), so a stored value
                    // outside the enum range throws ArrayIndexOutOfBoundsException.
                    Common.PlaylistItemStatus existingState = Common.PlaylistItemStatus.values()[assetQueue.getInt(assetQueue.getColumnIndex("itemState"))];
                    ContentValues cv= new ContentValues();
                    String playlistName=assetQueue.getString(assetQueue.getColumnIndex("queueName"));
                    cv.put("complete", complete);
                    if (existingState!= Common.PlaylistItemStatus.CREATED){
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
                            CnCLogger.Log.info("Found PlaylistItem not marked created. Marking as Created now. " +
                                    "AssetId: " + name + " state: " + existingState.name());
                        }
                        // Rows that never reached CREATED, for example after an interrupted
                        // creation, are corrected here because the download is known to have
                        // completed.
                        cv.put("itemState", Common.PlaylistItemStatus.CREATED.ordinal());
                    }
                    int rowsUpdated=resolver.update(ContentUris.withAppendedId(assetQueueUri, id), cv, null,null);
                }
            }
        }finally{
            if (assetQueue!=null&&!assetQueue.isClosed())
                assetQueue.close();
        }
    }

    /**
     * Must be called before findAsset or createAssetDownload run.
     */
    @Override
    public void attachAssetManager(SegmentedAssetManager engine) {
        this.engine = engine;
    }

    /**
     * Updates the playback date of the playlist items of an asset
     * @return true if any item was updated
     */
    @Override
    public boolean hasItem(String name, long pendingDate) {
        // Writes the value to "playbackDate" for every row of the asset id without the
        // seconds-to-milliseconds conversion that addItem applies.
        ContentValues values = new ContentValues();
        values.put("playbackDate", pendingDate);
        long rowsUpdated = resolver.update(assetQueueUri, values, "assetId=?", new String[]{name});
        return rowsUpdated>0;
    }

    @Override
    public void clearItems() {
        PlaylistWorker.enqueueProcessing(context, false);
    }

    /**
     * Deletes all playlist items and playlists
     * @return true if any playlist was deleted
     */
    @Override
    public boolean isEnabled() {
        // Deletes every item row and then every playlist row under this queue, with a null
        // selection matching all rows.
        int rowsRemoved=resolver.delete(PlaylistItemColumns.PlaylistItemUris.playlistItemUri(queueName), null, null);
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
            CnCLogger.Log.debug("Clearing all playlists. Deleted " + rowsRemoved + " items");
        }

        rowsRemoved = resolver.delete(PlaylistColumns.PlaylistUris.playlistUri(queueName), null, null);

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
            CnCLogger.Log.debug("Clearing all playlists. Deleted " + rowsRemoved + " playlists");
        }
        // Only playlist deletions count; for example, removing 5 items and 0 playlists returns
        // false.
        return rowsRemoved>0;
    }


    @Override
    public boolean updateItem(int rowId, ContentValues values) {
        // The row id is appended to the playlist URI, so this updates a playlist row;
        // setPlaylistStatus calls it with playlistRowId.
        Uri item= ContentUris.withAppendedId(PlaylistColumns.PlaylistUris.playlistUri(queueName),rowId);
        // Returns true when at least one row changed.
        return 0 < context.getContentResolver().update(item, values, null, null);
    }

    @Override
    public boolean updateItemStatus(app.download.api.playlist.PlaylistItem item, final Common.PlaylistItemStatus status) {
        // The item's getIndex() value serves as its row id in the item table.
        Uri uri = ContentUris.withAppendedId(PlaylistItemColumns.PlaylistItemUris.playlistItemUri(this.queueName), item.getIndex() );
        ContentValues values = new ContentValues();
        values.put("itemState", status.ordinal() );
        int rows = context.getContentResolver().update(uri, values, null, null);
        // The in-memory status changes whenever a row was updated, but true is returned only for
        // exactly one row. Because the URI names a single row id, the count is normally 0 or 1.
        if (rows>0){
            item.setStatus( status );
        }
        return 1 == rows;
    }


    @Override
    public void onEngineStatusChanged(VirtuosoEngineStatus status){
        // Only status getState() == 1 is considered; all others are ignored.
        if (status.getState()== 1){
            // Uses System.currentTimeMillis, unlike the PlaybackTimer used for pendingDate.
            long now=System.currentTimeMillis();
            final int playlistAlarmTimeout = 30 * 1000;//30 seconds
            // Every state-1 status refreshes lastCheckTime, so processing is queued only when two
            // consecutive state-1 statuses are more than 30 s apart. With statuses at 0 s, 10 s
            // and 50 s, only the one at 50 s queues work.
            if (lastCheckTime!=-1 &&( (now-lastCheckTime) > playlistAlarmTimeout)){
                //Perform a check for playlist items.
                PlaylistWorker.enqueueProcessing(context, false);
            }
            lastCheckTime= now;
        }
    }

    /**
     * Linear scan over the enum; any value with no matching ordinal, such as -1, returns
     * "Unrecognised".
     */
    public String playlistStatusName(int ordinal) {
        for(Common.PlaylistStatus item:Common.PlaylistStatus.values()){
            if (item.ordinal()==ordinal){
                return item.name();
            }
        }
        return "Unrecognised";
    }


    /**
     * Creates an asset download for a given playlist
     * @param pld playlist download object
     * @param autoDownload if false, failed playlists are retried after a failure
     * @return result of the creation
     */
    public final CreateResult createAssetDownload(PlaylistDownload pld, boolean autoDownload) {
        // Creates the engine asset for one PlaylistDownload and waits for the parser observer. A
        // nonzero segment count or a missing asset marks every item and playlist of the download
        // as failed. Success notifies the playlist provider once per playlist.
        IEngVSegmentedFile vAsset=null;
        CreateResult result = new CreateResult();
        // Count of one, released either by AssetCreateObserver.complete or by the catch block.
        CountDownLatch latch = new CountDownLatch(1);
        // Wraps the caller's parser observer so that it still receives complete, while this method
        // captures the asset and segment count.
        AssetCreateObserver observer = new AssetCreateObserver(latch, pld.assetParams.parserObserver);
        try {
            // The parameters are rebuilt with the wrapping observer in place of the original
            // parser observer, keeping the original permission observer.
            vAsset = AddAssetProcessor.create(AssetParamsBuilder.withObservers(pld.assetParams,observer,pld.assetParams.permissionObserver), engine, assetFactory).process();
            //Still have to wait for the observer call on AddAssetProcessor and this could be a race condition if the count down has not been reached
            //when the download is started. Adding this latch removes this from asynchronous to synchronous
            latch.await();

        } catch (Exception e) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("Exception in createAssetDownload: This exception is handled and reported for the sake of tracking.", e);
            }
            // Releases the latch when process() or await() throws, so the latch never stays held
            // after an exception.
            latch.countDown();
        }

        // Success requires complete to have delivered an asset with a segment count of 0. Example:
        // complete(asset, 0, ...) succeeds, complete(asset, 3, ...) fails, and an exception before
        // complete leaves the asset null, which also fails.
        if (0!=observer.segmentCount||null==AssetCreateObserver.getAsset(observer)) {
            setItemStatuses(pld,Common.PlaylistItemStatus.CREATE_FAILED);
            setPlaylistStatuses(pld,Common.PlaylistStatus.ASSET_CREATE_FAILED);
            if (null!=vAsset){
                // Removes the engine asset that was created but not accepted.
                engine.deleteAsset(vAsset);
            }
            // createNextDownloads from setAutoDownload passes true, which keeps this from calling
            // back into setAutoDownload; resolvePlaylistsForAsset passes false, so its failures
            // trigger a retry of failed playlists.
            if (!autoDownload)
                setAutoDownload(autoDownload);

            result.success=false;
            return result;
        } else {
            // Asset created: let the playlist provider process it for each playlist that uses it.
            IBackgroundProcessingManager bgManager = CommonUtil.createBackgroundManager(context);
            if (null != bgManager) {
                IPlaylistAssetProvider playlistProvider = bgManager.getPlaylistAssetProvider();
                if (null != playlistProvider) {
                    // Each playlist that shares the asset is reported separately, and an exception
                    // for one playlist is logged without stopping the others.
                    for (Playlist list : pld.playlists) {
                        try {
                            playlistProvider.didProcessAssetForPlaylist(AssetCreateObserver.getAsset(observer),
                                    list.getPlaylistId());
                        }catch (Exception e){
                            CnCLogger.Log.error("Error occurred in didProcessAssetForPlaylist on asset id: "
                                    + AssetCreateObserver.getAsset(observer).getAssetId() +
                                    " and playlist: " + list.getPlaylistId() +
                                    " Exception: " + e.getMessage());

                        }
                    }
                } else {
                    // Playlist Provider Unavailable
                    CnCLogger.Log.error("Playlist asset provider unavailable when trying to call didProcessAssetForPlaylist on asset id: "
                            + AssetCreateObserver.getAsset(observer).getAssetId());
                }
            } else {
                // Background Manager Unavailable
                CnCLogger.Log.error("Background processing manager unavailable when trying to call didProcessAssetForPlaylist on asset id: "
                        + AssetCreateObserver.getAsset(observer).getAssetId());
            }

            // Success is reported even when the background manager or provider was unavailable;
            // those cases are only logged.
            result.success=true;
            return result;
        }
    }

    /**
     * Gets the next PlaylistItem in queue based on the apps requirements
     * @param playlist playlist object that has the item pending or previously downloaded
     * @param previousItem playlist item whose asset was downloaded or previously downloaded
     * @param useFirstPendingAsset boolean to return the first asset in queue if next asset
     *                             based on rules requires the asset has already been downloaded
     * @return the download for the next item, or null if there is none
     */
    public final PlaylistDownload nextPlaylistItem(Playlist playlist, app.download.api.playlist.PlaylistItem previousItem, boolean useFirstPendingAsset) {
        IPlaylistItem item=null;
        // useFirstPendingAsset skips the isEligibleForDownload check, so the next item is looked up
        // unconditionally. The result is null when the playlist has no next item.
        if (useFirstPendingAsset||playlist.isEligibleForDownload(previousItem)){
            item=playlist.findNextAsset(previousItem.getAssetId());
            // The PlaylistDownload constructor finds this playlist's item row for the returned
            // asset id.
            return (null==item)?null:new PlaylistDownload(item.getAssetId(), playlist);
        }else{
            // Reached when the playlist rules rule out a next download after previousItem.
            return null;
        }
    }

    /**
     * Processes next download in queue by calling asset id
     * @param downloads PlaylistDownload object that has item pending or wants to be downloaded
     * @return the downloads to create and the flags set while processing
     */
    public final PendingDownloads processNextAssets(Map<String, PlaylistDownload> downloads)
    {
        // Empty input, a missing background manager or a missing provider all return this fresh
        // result, with every flag false and getDownloads() null.
        PendingDownloads pending = new PendingDownloads();
        // If downloads don't exist, don't continue with attempting to find next assets playlist downloads
        if (downloads == null || downloads.size() == 0)
        {
            return pending;
        }

        // If create background manager fails, don't continue with attempting to find next assets playlist downloads
        IBackgroundProcessingManager bM = CommonUtil.createBackgroundManager(context);
        if( bM == null ) {
            if (CnCLogger.Log.shouldLog(Level.WARNING)){
                CnCLogger.Log.warn("Could not process next playlist downloads, background processing manager unavailable");
            }
            return pending;
        }

        // If playlist provider is unavailable, don't continue with attempting to find next assets playlist downloads
        IPlaylistAssetProvider playlistProvider = bM.getPlaylistAssetProvider();
        if(playlistProvider == null){
            if (CnCLogger.Log.shouldLog(Level.WARNING)){
                CnCLogger.Log.warn("Could not process next playlist downloads, playlist provider unavailable");
            }
            return pending;
        }

        // Iterate through each asset (download)
        for(String assetId:downloads.keySet()) {
            PlaylistDownload pld = downloads.get(assetId);
            // Only assets the engine lacks are sent to the provider.
            IAsset nextAsset=findAsset(pld.assetId);
            if(null==nextAsset) {
                try
                {
                    VirtuosoPlaylistAssetItem assetItem = playlistProvider.getPlaylistAssetItem(pld.assetId);

                    // Next steps depend on result after calling next asset
                    switch (assetItem.downloadOption){
                        case DOWNLOAD:
                            // The destination path is taken from the first playlist's id, even
                            // when several playlists share this asset.
                            AssetParams newParams = AssetParamsBuilder.withDestinationPath(assetItem.assetParams, pld.playlists.get(0).getPlaylistId());
                            pld.assetParams = newParams;
                            pending.addDownload(pld);
                            break;
                        case CANCEL_DOWNLOADING:
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                                CnCLogger.Log.info("PlaylistProvider requested cancel downloading. AssetId: " + pld.assetId);
                            }
                            pending.cancelled = true;
                            // Every item and playlist of the download is marked cancelled, not
                            // only the first.
                            setItemStatuses(pld, Common.PlaylistItemStatus.AUTODOWNLOAD_CANCELLED);
                            setPlaylistStatuses(pld, Common.PlaylistStatus.AUTODOWNLOAD_CANCELLED);

                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                                for (Playlist list : pld.playlists) {
                                    CnCLogger.Log.info("Playlist status changed to autodownload canceled . Playlist: " + list.getPlaylistId());
                                }
                            }
                            break;
                        case TRY_AGAIN_LATER:
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
                                CnCLogger.Log.info("PlaylistProvider requested try again later. Marking as pending AssetId: " + pld.assetId);
                            }
                            setItemStatuses(pld, Common.PlaylistItemStatus.UNINITIALIZED);
                            pending.tryAgainLater=true;//Set so processing will not continue.
                            break;
                        // Any option not handled above is treated as not found.
                        default:
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
                                CnCLogger.Log.info("Request for next Asset returned Not Found. Marking Next-AssetID: Not-Found. Pending processing will repeat. AssetID " + pld.assetId);
                            }
                            setItemStatuses(pld, Common.PlaylistItemStatus.NOT_FOUND);
                            pending.itemNotFound = true;
                            break;
                    }
                }catch (AssetNoLongerAvailableException e){
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
                        CnCLogger.Log.info("Request for next asset: " + pld.assetId + " exception.  Error: " + e.getMessage());
                    }
                    // A missing asset is marked NOT_FOUND and flagged for a retry.
                    setItemStatuses(pld, Common.PlaylistItemStatus.NOT_FOUND);
                    pending.itemNotFound = true;
                }catch (Exception e){
                    CnCLogger.Log.error("Exception prevents processing next asset in playlist: " + pld.assetId +
                            " Exception details: " + e.getMessage());
                    // Any other failure marks the items CREATE_FAILED but still sets itemNotFound,
                    // so callers retry instead of stopping.
                    setItemStatuses(pld, Common.PlaylistItemStatus.CREATE_FAILED);
                    pending.itemNotFound = true;
                }

            }else{
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
                    CnCLogger.Log.info("Next asset in playlist already downloaded AssetId: " + pld.assetId);
                }
                // An asset the engine already holds is never sent to the provider; a positive getExpiryTime()
                // is passed as the completion value to removeItem.
                if (nextAsset.getExpiryTime() > 0) {
                    // Marks every item row of the asset complete and CREATED in removeItem.
                    removeItem(pld.assetId, nextAsset.getExpiryTime());
                }
            }
        }

        return pending;
    }

    /**
     * Finds the proper engine asset
     * @param assetId asset id to find
     * @return asset object if found null if not
     */
    public final IEngVAsset findAsset(String assetId) {
        // The asset id is used as the group key, and the first match is returned, cast to
        // IEngVAsset.
        List<IIdentifier> assets = engine.findAssetsByGroup(assetId);
        IEngVAsset asset = null;
        if (assets != null && assets.size()>0){
            asset = (IEngVAsset) assets.get(0);
        }
        return asset;
    }

    /**
     * Builds one PlaylistItem for each pending row. Each row runs getPlaylist, which opens two
     * more cursors while this one stays open.
     */
    public final List<PlaylistItem> getAllPlaylistItems() {
        ArrayList<PlaylistItem> all = new ArrayList<PlaylistItem>();
        Cursor items=null;
        try{
            items= resolver.query(assetQueueUri, PlaylistItemColumns.columns, PlaylistItemColumns.PlaylistItemSelections.pendingSelection, null, null);
            if (null!=items){
                for(boolean more=items.moveToFirst();more;more=items.moveToNext()){
                    // getPlaylist returns null when no playlist row has that name.
                    Playlist playlist=(Playlist) getPlaylist(items.getString(items.getColumnIndex("queueName")));
                    all.add(new PlaylistItem(playlist, items, assetColumns(items)));
                }
            }
        }finally {
            if (items!=null&&!items.isClosed())
                items.close();
        }
        return all;
    }

    /**
     * The where clause and its arguments go to the provider unchanged, as in the "status=2" and
     * subquery callers.
     */
    public final List<app.download.api.playlist.Playlist> queryPlaylists(String where,String[] filters){
        ArrayList<app.download.api.playlist.Playlist> playlists= new ArrayList<app.download.api.playlist.Playlist>();
        Cursor items=null,plylst=null;
        try {
            items= resolver.query(PlaylistColumns.PlaylistUris.playlistUri(queueName),PlaylistColumns.columns,where,filters,null);
            if (null!=items&&items.getCount()>0){
                for(boolean more=items.moveToFirst();more;more=items.moveToNext()){
                    // The inner try closes each playlist's item cursor before the outer cursor
                    // moves on, so at most two cursors are open at once.
                    try {
                        String name=items.getString(items.getColumnIndex("name"));
                        plylst=queryQueue(name);
                        playlists.add(new Playlist(name,plylst,items));
                    }finally {
                        if (plylst!=null&&!plylst.isClosed())
                            plylst.close();
                        // Cleared so that a later queryQueue that throws does not leave the
                        // finally block holding the previous, already closed cursor.
                        plylst=null;
                    }
                }
            }
        } finally {
            if (null!=items&&!items.isClosed())
                items.close();
        }
        return playlists;
    }

    public final Map<String, PlaylistDownload> findPlaylistsForAsset(app.download.api.playlist.PlaylistItem item) {
        // Stays null, rather than becoming an empty map, when no playlist yields a next download;
        // resolvePlaylistsForAsset reads null as the asset not being in any playlist.
        Map<String,PlaylistDownload> newItems=null;
        // Selects the playlists that have an item row for this asset through a subquery on the
        // assetQueue table.
        List<app.download.api.playlist.Playlist> lits=queryPlaylists("name IN(SELECT queueName FROM assetQueue WHERE assetId=?)", new String[]{item.getAssetId()});
        for(app.download.api.playlist.Playlist pl:lits){
            PlaylistDownload pld=nextPlaylistItem((Playlist) pl, item, false);
            if (null!=pld){
                if (null==newItems)
                    newItems=new HashMap<String, PlaylistDownload>();

                // Playlists whose next asset is the same are merged. Example: P1 and P2 both hold
                // A and then B, so item A gives {B: playlists [P1, P2]}, and a single asset is
                // created.
                PlaylistDownload existing=newItems.get(pld.assetId);
                if (null!=existing){
                    existing.addPlaylists(pld.playlists);
                }else
                    newItems.put(pld.assetId,pld);
            }
        }
        return newItems;
    }

    /**
     * Only processNextAssets' DOWNLOAD branch sets assetParams, so entries without parameters are
     * skipped.
     */
    public final void createNextDownloads(List<PlaylistDownload> tasks,boolean autoDownload) {
        boolean itemCreated;
        for(PlaylistDownload pld:tasks) {
            if (null==pld.assetParams) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
                    CnCLogger.Log.info("NextDownload with null asset params for asset id: " + pld.assetId);
                }
                continue;
            }
            // Marked before creation so that stopPlaylists can settle these rows if processing
            // stops mid-creation.
            setItemStatuses(pld, Common.PlaylistItemStatus.CREATE_IN_PROCESS);
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
                CnCLogger.Log.info("Creating autodownload next assetId:" + pld.assetId);
            }
            // Failures need no handling here because createAssetDownload already recorded
            // CREATE_FAILED on the same items and playlists.
            CreateResult result = createAssetDownload(pld, autoDownload);
            if( result.success ) {
                // A successful result that has not timed out marks the items CREATED unless
                // alreadyQueued is set.
                itemCreated = !result.timedOut;
                if (itemCreated) {
                    if (!result.alreadyQueued) {
                        setItemStatuses(pld, Common.PlaylistItemStatus.CREATED);
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                            CnCLogger.Log.info("Autodownload created and added to queue for next AssetId: " + pld.assetId);
                        }
                    }
                } else {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.info("Autodownload asset create timeout on next assetId: " + pld.assetId);
                    }
                }
            }
        }
    }

    public final boolean setPlaylistStatus(Playlist playlist, Common.PlaylistStatus status){
        // The in-memory status changes before the write and stays changed even if the database
        // update fails.
        playlist.status=status;
        ContentValues cv = new ContentValues();
        cv.put("status", status.ordinal());
        return updateItem(playlist.playlistRowId, cv);
    }

    /**
     * Makes up to three passes. Only a not-found result causes another pass. Returns true when the
     * asset is in no playlist with a next download, when downloading was cancelled, or when
     * downloads were created; otherwise returns false, which leaves the item pending in
     * startPlaylists.
     */
    public boolean resolvePlaylistsForAsset(PlaylistItem item) {
        final int iterations = 3;
        int i=0;
        while(i<iterations){
            i++;
            Map<String, PlaylistDownload> tasks=findPlaylistsForAsset(item);
            if (null==tasks){
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.info("Asset is not in any playlists: " + item.assetId);
                }
                return true;
            }
            PendingDownloads next=processNextAssets(tasks);
            if (next.itemNotFound) {
                continue; //Will repeat
            }else if (next.cancelled){
                return true;
            }
            // A tryAgainLater-only result has no downloads and ends here with false.
            List<PlaylistDownload> downloads=next.getDownloads();
            if (null!=downloads&&downloads.size()!=0){
                createNextDownloads(next.getDownloads(), false);
                return true;
            }
            return false;
        }
        //Exhausted our iterations
        return false;
    }

    /**
     * Every item is updated even after an earlier one failed, and the result is true only if all
     * of them succeeded.
     */
    public final boolean setItemStatuses(PlaylistDownload pld, Common.PlaylistItemStatus status){
        boolean complete=true;
        for(PlaylistItem item: pld.queueItems){
            if (false==updateItemStatus(item, status)||!complete){
                complete=false;
            }
        }
        return complete;
    }

    /**
     * Like setItemStatuses, every playlist is updated and the result is true only if all of them
     * succeeded.
     */
    public final boolean setPlaylistStatuses(PlaylistDownload pld, Common.PlaylistStatus status) {
        boolean complete=true;
        for(Playlist playlist:pld.playlists){
            if (false==setPlaylistStatus(playlist,status)||!complete){
                complete=false;
            }
        }
        return complete;
    }

    /**
     * Column indexes in a fixed order; getColumnIndex yields -1 for a column the cursor lacks.
     */
    public static int[] playlistColumns(Cursor cursor){
        return new int[]{
                cursor.getColumnIndex("_id"),
                cursor.getColumnIndex("name"),
                cursor.getColumnIndex("assetHistory"),
                cursor.getColumnIndex("playbackRequired"),
                cursor.getColumnIndex("searchFromBeginning"),
                cursor.getColumnIndex("pendingCount"),
                cursor.getColumnIndex("status")
        };
    }


    /**
     * Passed along with the cursor to the PlaylistItem constructor in getAllPlaylistItems; the
     * entries are positional.
     */
    public static int[] assetColumns(Cursor cursor){
        return new int[]{
                cursor.getColumnIndex("_id"),
                cursor.getColumnIndex("queueName"),
                cursor.getColumnIndex("assetId"),
                cursor.getColumnIndex("assetIndex"),
                cursor.getColumnIndex("complete"),
                cursor.getColumnIndex("pending"),
                cursor.getColumnIndex("deleted"),
                cursor.getColumnIndex("itemState"),
                cursor.getColumnIndex("pendingDate"),
                cursor.getColumnIndex("playbackDate"),
                cursor.getColumnIndex("expired")
        };
    }

    /**
     * One asset to create, together with the playlists that want it next and their item rows for
     * it. The two lists grow together, so queueItems.get(i) belongs to playlists.get(i).
     */
    public static class PlaylistDownload{
        public String assetId;
        public ArrayList<Playlist> playlists;
        public ArrayList<PlaylistItem> queueItems;
        /**
         * Null until processNextAssets receives DOWNLOAD from the provider.
         */
        public AssetParams assetParams;

        public PlaylistDownload(String assetId,Playlist pl) {
            this.assetId=assetId;
            playlists=new ArrayList<Playlist>();
            queueItems=new ArrayList<PlaylistItem>();
            playlists.add(pl);
            queueItems.add(findQueueItem(pl));
        }

        /**
         * Returns the first item whose asset id matches, or null when the playlist has none.
         */
        public PlaylistItem findQueueItem(Playlist pl){
            for(app.download.api.playlist.PlaylistItem item:pl.items){
                if (item.getAssetId().equals(assetId)){
                    return (PlaylistItem) item;
                }
            }
            return null;
        }

        public void addPlaylists(ArrayList<Playlist> playlists){
            for(Playlist p:playlists){
                // Relies on Playlist equality; a duplicate playlist is skipped so that both lists
                // stay the same length.
                if(!this.playlists.contains(p)){
                    this.playlists.add(p);
                    queueItems.add(findQueueItem(p));
                }
            }

        }



    }

    /**
     * The result of one processNextAssets call: the downloads to create plus flags telling callers
     * whether to retry, stop or wait.
     */
    public static class PendingDownloads{
        public PendingDownloads(){}
        public boolean itemNotFound=false;
        public boolean cancelled=false;
        public boolean tryAgainLater=false;

        /**
         * Stays null until the first addDownload, which is why callers check getDownloads() for
         * null.
         */
        public ArrayList<PlaylistDownload> downloads;

        public List<PlaylistDownload> getDownloads() {
            return downloads;
        }

        public void addDownload(PlaylistDownload pld) {
            if (null==downloads){
                downloads = new ArrayList<PlaylistDownload>();
            }
            downloads.add(pld);
        }
    }

    /**
     * Only success is assigned in createAssetDownload; createNextDownloads also reads timedOut and
     * alreadyQueued.
     */
    public static class CreateResult{

        public CreateResult() {
        }

        public boolean success;
        public boolean timedOut;
        public boolean alreadyQueued;



    }

    /**
     * Records the asset and segment count delivered by the parser, forwards them to the original
     * observer, and then releases the waiting thread in createAssetDownload.
     */
    public static class AssetCreateObserver implements ISegmentedAssetFromParserObserver
    {

        public CountDownLatch latch;
        public ISegmentedAsset asset;
        public int segmentCount;
        public ISegmentedAssetFromParserObserver delegate;

        public AssetCreateObserver(CountDownLatch latch, ISegmentedAssetFromParserObserver delegate)
        {
            this.latch = latch;
            this.asset = null;
            this.delegate = delegate;
        }

        public static ISegmentedAsset getAsset(AssetCreateObserver observer) {
            // internal accessor
            return observer.asset;
        }

        @Override
        public void complete(ISegmentedAsset assets, int segmentCount, boolean parsedSelectedLevelOnly) {
            this.asset = assets;
            this.segmentCount = segmentCount;

            // forward the result onto the orignal observer
            if (null != delegate) {
                delegate.complete(assets, segmentCount, parsedSelectedLevelOnly);
            }

            // Counting down last means createAssetDownload resumes only after the delegate has
            // returned, and the latch makes the asset and segmentCount writes visible to the
            // waiting thread.
            latch.countDown();
        }

    }

}
