package app.download.cleanup;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import app.backplane.store.AssetColumns.AssetContentColumns;
import app.backplane.store.FragmentColumns;
import app.backplane.store.ManifestContract;
import app.download.api.VirtuosoEventQueue;
import app.proxy.backplane.EventFactory;

import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * Deletion Manager - Object that manages the removal of files from the cache.
 */
public class DeletionManager implements ManifestCallback {

    /**
     * Deletion origin codes. getParallelDownloads maps contentState 2 to TYPE_REMOTE, 4 to
     * TYPE_INTERNAL and any other state to TYPE_USER. The deleted event labels them "remote",
     * "internal" and "user".
     */
    public static int TYPE_USER = 0;
    public static int TYPE_REMOTE = 1;
    public static int TYPE_INTERNAL = 2;

    /**
     * Base context
     */
    public final Context context;

    /**
     * Package name of Android application.
     */
    public final String packageName;

    /**
     * A lock for synchronizing access to the file deleter objects
     */
    public final Object deletionLock;

    /**
     * Variable to track whether another delete has been requested while a delete thread was active
     */
    public boolean rerunPending = false;

    /**
     * Delete thread deleting content
     */
    public DeletionThread currentDeletion;

    /**
     * A simple object encapsulating the information required for deleting a
     * file from the cache.
     */
    public class DeletionObject {
        /**
         * Defaults until filled from a query row; id stays -1 for an object that was never loaded.
         */
        public int id = -1;
        public String filePath = null;
        public String uuid = null;
        public boolean notify = false;
        public int type = TYPE_USER;
        public int contentState = 0;
        //By default we assume that the content is valid
        public boolean contentValid = true;
        public String assetId = null;
    }

    /**
     * Receives the asset_delete event through buildUri after a successful database delete.
     */
    public final VirtuosoEventQueue contentStore;
    public DeletionObserver observer;

    /**
     * Listener used for forced deletions; it does not reset the current deletion when done.
     */
    public ManifestCallback listener = new ManifestCallback(){
        // Left empty so a forced thread finishing never clears currentDeletion or triggers the
        // pending rerun, since those belong to the tracked thread.
        @Override
        public void onComplete() {
        }

        @Override
        public void onPlaylistItem(int type, DeletionObject object) {
            // Per-item results from forced threads get the same handling as results from tracked
            // ones.
            DeletionManager.this.onPlaylistItem(type, object);
        }
    };

    /**
     * Constructor for DeletionMgr object.
     *
     * @param c application context
     * @param pkgName application package name
     * @param contentStore queue object
     */
    public DeletionManager(Context c, String pkgName, VirtuosoEventQueue contentStore){
        // The observer is created here but not registered; call registerObserver to start reacting
        // to deletion changes.
        context = c;
        packageName = pkgName;
        this.contentStore = contentStore;
        deletionLock = new Object();
        observer = new DeletionObserver();
    }

    /**
     * Used to remove a single object from the cache on a new deletion thread.
     *
     * @param obj DeletionObject.
     */
    public void removeObject(DeletionObject obj){
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) CnCLogger.Log.info("Starting remove(DeletionObject).");

        //Synchronize access to the deletion state
        synchronized (deletionLock){

            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) CnCLogger.Log.info("Passed mDeletionLock in remove(DeletionObject.  Calling remove(DeletionObjects,force).");

            // Wrapped in a one-element array because startDeletion works on batches.
            DeletionObject[] list = new DeletionObject[1];
            list[0] = obj;

            //we are removing one object, so we require a brand new thread to do this - immaterial of what caused this to run
            startDeletion(list, true);

        }

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) CnCLogger.Log.info("Exited mDeletionLock in remove(DeletionObject).");
    }

    /**
     * When notified of a file deletion by low level function, this method is called
     * to delete it from the cache as well as mark it deleted in the DB as/if necessary.
     *
     * @param ret - result code of the file deletion
     * @param obj - Deletion object
     */
    @Override
    public void onPlaylistItem(int ret, DeletionObject obj) {

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("Deletion completed with " + ret);

        //Make sure that the object is valid
        if(obj == null) {
            CnCLogger.Log.error("Cannot complete deletion for a null object");
        }
        else{

            LicenseManager mgr = new LicenseManager();

            // Result codes: 0 is dropped with nothing recorded, and 1, 2 and 5 go on to the
            // database update. 3 is logged as a missing path but still goes on. 4 retries, and
            // unknown codes are dropped.
            switch (ret) {
                case 0:
                    CnCLogger.Log.warn("Invalid deletion request for " + obj.id + " at " + obj.filePath);
                    return;
                case 1:
                case 2:
                case 5:
                    break;
                case 3:
                    CnCLogger.Log.warn("No path provided for " + obj.id);
                    break;
                case 4:
                    CnCLogger.Log.warn("deletion failed for " + obj.id + " requesting new delete");
                    //retry the delete
                    if(obj.contentState == 0)
                    {
                        // State 0 is retried alone on a forced thread. Other states go back
                        // through processDeletions, which re-queries the database. When a tracked
                        // thread is still running, processDeletions only sets rerunPending, and
                        // onComplete runs it later.
                        DeletionObject[] list = new DeletionObject[1];
                        list[0] = obj;
                        startDeletion(list, true);
                    } else {
                        processDeletions();
                    }
                    return;
                default:
                    CnCLogger.Log.warn("Unhandled deletion response code " + ret);
                    return;
            }

            boolean passed;
            // Second step: update the database according to the object's content state.
            switch (obj.contentState) {
                case 0:
                    // State 0 requires contentValid to be false; otherwise assertFalse throws and
                    // no notification is sent.
                    Assert.assertFalse("CONTENT STATE OKAY - but wanting to set removed??", obj.contentValid);
                    markRemoved2(obj.id);
                    passed = true;
                    break;
                case 1:
                case 2:
                case 4:
                    // States 1, 2 and 4 delete the rows. The follow-up calls and the event run
                    // only when deleteFromDb2 reports at least one fragment or asset row removed.
                    passed = deleteFromDb2(obj.id, obj.uuid);
                    //if delete fails do not clean keys
                    if (passed) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("deletion okay registering event");
                        mgr.setAssetId(obj.uuid);
                        mgr.deleteAssetKeys(context);
                        mgr.setAssetId(obj.assetId);
                        mgr.deleteAssetKeys(context);
                        // The event carries the deletion origin derived from type.
                        IEngVEvent e = EventFactory.createTaggedEvent("asset_delete", obj.assetId, obj.uuid, null);
                        e.setEventId(obj.type == TYPE_REMOTE ? "remote" : obj.type == TYPE_INTERNAL ? "internal" : "user");
                        //asset deletion was successful
                        contentStore.buildUri(e);
                    }
                    break;
                case 3:
                    // State 3 keeps the row and only flags it removed. It sends ASSET_EXPIRED
                    // rather than ASSET_DELETED and returns before the deleted broadcast.
                    markRemoved2(obj.id);
                    mgr.setAssetId(obj.uuid);
                    mgr.deleteAssetKeys(context);
                    mgr.setAssetId(obj.assetId);
                    mgr.deleteAssetKeys(context);

                    if(obj.notify){
                        // notify expired event
                        Bundle b = new Bundle();
                        b.putString("com.briridor.virtuososdk.client.pckg", packageName);
                        b.putInt("_id", obj.id);
                        CommonUtil.BroadcastUtil.sendBroadcastInContext(packageName + ".virtuoso.intent.action.ASSET_EXPIRED", b, context, VirtuosoContentBox.ClientMessageReceiver.class, VirtuosoService.ServiceMessageReceiver.class);
                    }
                    return;
                default:
                    CnCLogger.Log.error("Invalid contentstate of " + obj.contentState + " for " + obj.id);
                    // Unknown states are logged but counted as passed, so a deleted notification
                    // still goes out when notify is set.
                    passed = true;
                    break;
            }
            // Every object built by getParallelDownloads has notify set, so queried deletions
            // always broadcast on success.
            if(passed && obj.notify){
                // notify deleted event
                Bundle b = new Bundle();
                b.putString("com.briridor.virtuososdk.client.pckg", packageName);
                b.putInt("_id", obj.id);
                b.putString("assetId", obj.assetId);
                b.putString("uuid", obj.uuid);
                CommonUtil.BroadcastUtil.sendBroadcastInContext(packageName + ".virtuoso.intent.action.ASSET_DELETED", b, context, VirtuosoService.ServiceMessageReceiver.class, VirtuosoContentBox.ClientMessageReceiver.class);
            }
        }
    }

    /**
     * Callback used by the low level file deleter to notify that it has completed.
     */
    @Override
    public void onComplete() {

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) CnCLogger.Log.info("Starting deleteComplete().");

        /*
        +  Go into synchronized MBlobDeletionLock.
        +  Set mCurrentDeletion = null.
        +  If mRerun is true
        +    Set mRerun to false.
        +    Call remove() - this call must be within the synchronization
        +       otherwise it is possible that the remove() call will create
        +       a new delete thread before this thread has a chance to exit
        +       the synchronized block.
        */
        synchronized(deletionLock){
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) CnCLogger.Log.info("Passed mDeletionLock in deleteComplete().");
            // Cleared first so processDeletions below sees no running thread and can start a fresh
            // tracked one.
            currentDeletion = null;
            if(rerunPending){
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) CnCLogger.Log.info("mRerun is set.  Resetting mRerun to false and calling remove()");
                // Must be reset before calling processDeletions, which otherwise just sets the
                // flag again and returns.
                rerunPending = false;
                // deletionLock is re-entered inside processDeletions; Java monitors are reentrant,
                // so this does not block.
                processDeletions();
            }
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) CnCLogger.Log.info("finished deleteComplete().");
    }

    /**
     * Method that will mark a blob as removed in the DB.
     *
     * @param id id of content object
     */
    public final void markRemoved2(int id){

        // Failures are logged and swallowed, so the caller cannot tell whether the row was
        // flagged.
        try{
            ContentResolver cr = context.getContentResolver();

            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("attempting set removed flag on " + id);

            //Build a content value updater
            ContentValues v = new ContentValues();
            // removed=1 keeps the row but, with contentState 3, takes it out of the deletion
            // query, which only picks removed rows in states 1, 2 and 4.
            v.put("removed", 1);
            Uri idUri = ContentUris.withAppendedId(Uri.parse("content://" + packageName + "/internal/silentupdate"), id);

            int res = cr.update(idUri, v, null, null);

            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("set removed on " + res);

        }catch(Exception e){

            //Log the failure
            CnCLogger.Log.error("markRemoved(): issue ", e);
        }
    }

    /**
     * Starts a deletion thread for the given objects.
     *
     * @param objects to delete
     * @param force start a new untracked thread even if a deletion is already running
     */
    public final void startDeletion(DeletionObject[] objects, boolean force) {
        // Forced threads report to listener and are never stored, so several can run alongside the
        // tracked one. Unforced threads report to this class and become currentDeletion.
        synchronized (deletionLock){
            //Possibly spawn a new blob deletion thread.  After this block,
            //there will always be a deletion thread running.

            if(currentDeletion != null && !force){
                // A tracked thread is busy, so the request is only remembered; onComplete picks it
                // up through processDeletions.
                rerunPending = true;
                return;
            }

            // A tracked thread started here drops any pending rerun flag; forced threads leave it
            // for onComplete.
            if(!force)rerunPending = false;

            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) CnCLogger.Log.info("Removing files objects from disk: ");

            //create and start thread
            DeletionThread thread = new DeletionThread(force?listener:this);
            //set files to be deleted in object
            thread.setDeletions(objects);

            //set instance if not forcing
            if(!force)currentDeletion = thread;

            //spawn
            thread.start();
        }
    }

    /**
     * Method that will flush a blob from the DB.
     *
     * @param id the id of the blob to flush.
     * @return true if fragments or the asset were deleted.
     */
    public final boolean deleteFromDb2(int id, String uuid) {
        //Setup an item deleter
        try{
            // Order is fragments by parentUuid, then manifest rows by uuid, then the asset row by
            // _id. The result counts only fragments and asset rows. For example, 0 fragments, 2
            // manifest rows and 0 assets returns false. Any exception also returns false.
            ContentResolver cr = context.getContentResolver();

            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("attempting to delete segments for " + uuid);

            int deleteFragments = cr.delete(FragmentColumns.fragmentUri(packageName), "parentUuid=?", new String[]{uuid});
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("deleted " + deleteFragments + " segments from the db.");
                CnCLogger.Log.debug("attempting to delete from root manifest " + uuid);
            }

            int deleteRoot = cr.delete(ManifestContract.getContentUri(packageName), "uuid=?", new String[]{uuid});
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("deleted " + deleteRoot + " records from root");
                CnCLogger.Log.debug("attempting to delete " + uuid);
            }

            Uri idUri = AssetContentColumns.contentUri(packageName);
            //delete item from the db
            String where = "_id=" + id;
            int res = cr.delete(idUri, where, null);
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("deleted " + res + " from db.");

            return (deleteFragments + res > 0);

        }catch(Exception e){

            //Log the failure
            CnCLogger.Log.error("deleteFromDb(): delete issue ", e);

            //Return false
            return false;
        }
    }

    /**
     * Method returns a list of all files that need to be deleted from the cache.
     *
     * @return an array of id and uri parings describing all of the removable files.
    *  Note: assets can be marked to be removed or actually are marked for removal
     * with a standard error that results in them being virtually removed.
     */
    public final DeletionObject[] getParallelDownloads(){
        //return list
        List<DeletionObject> results = new ArrayList<DeletionObject>();

        // Selects rows not yet removed whose errorType is 11 or whose state is nonzero, plus
        // removed rows still in state 1, 2 or 4. A null cursor or no matches gives an empty array.
        Cursor c = null;
        try{
            ContentResolver cr = context.getContentResolver();
            //Query the content that needs removal
            c = cr.query(Uri.parse("content://" + packageName + "/content"), new String[]{"_id", "uuid", "filePath", "errorType", "contentState", "assetId"},
                    "( removed=0 AND ( errorType=11 OR contentState!=0 )) OR (removed=1 AND ( contentState=2 OR contentState=1 OR contentState=4))", null, null);

            //Make sure the cursor is valid
            if(c != null){
                //Move to the first entry in the cursor.
                c.moveToFirst();

                // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop body
                // never runs.
                while(!c.isAfterLast()){

                    DeletionObject obj = new DeletionObject();
                    obj.filePath = c.getString(2);
                    obj.id = c.getInt(0);
                    int contentState = c.getInt(4);
                    // Example: contentState 2 gives TYPE_REMOTE, 4 gives TYPE_INTERNAL, and 1 or 3
                    // gives TYPE_USER.
                    obj.type = contentState == 2 ? TYPE_REMOTE : contentState == 4 ? TYPE_INTERNAL : TYPE_USER;
                    obj.notify = true;
                    obj.uuid = c.getString(1);
                    obj.contentValid = c.getInt(3) != 11;
                    obj.contentState = c.getInt(4);
                    obj.assetId = c.getString(5);

                    results.add(obj);
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) CnCLogger.Log.info("Found and created deletion object for file at " + obj.filePath);

                    //Get the new Deletion Object
                    c.moveToNext();
                }//while(!c.isAfterLast())
            }//if(c != null)

            //return something based on the results
            return results.toArray(new DeletionObject[0]);

        }finally{
            //Make sure the cursor is closed if necessary
            if(c != null && !c.isClosed())c.close();
        }
    }

    /*
     * Observer to assist deleting when launching or when items removed
     */
    public class DeletionObserver extends ContentObserver
    {
        public DeletionObserver() {
            // No Handler is passed, so onChange runs on the thread the resolver dispatches on, not
            // on a looper.
            super(null);
        }

        public void register() {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) CnCLogger.Log.info("registering deletion observer.");
            // notifyForDescendants is true, so any change at or below /assets/deletion triggers a
            // run; IntegrityManager notifies this exact uri.
            DeletionManager.this.getContext().getContentResolver().
                    registerContentObserver(Uri.parse("content://" + getPackageName() + "/assets/deletion"), true, this);
        }

        public void unregister() {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) CnCLogger.Log.info("unregistering deletion observer.");
            DeletionManager.this.getContext().getContentResolver().unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            //Delegate to the uri variant; the uri is not used
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri)
        {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) CnCLogger.Log.info("deletion observer received on Change.");
            // Every change funnels into processDeletions, which folds bursts that arrive during a
            // run into a single rerun.
            processDeletions();
        }
    }

    public void processDeletions() {

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) CnCLogger.Log.info("Starting remove().");
        /*
        +  Go into synchronized mBlobDeletionLock block
        +  If mCurrentDeletion IS NOT null or mRerun is true
        +    set mRerun to true
        +    return
        +  Call remove(BlobObjects[], force)
        */
        synchronized(deletionLock){
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) CnCLogger.Log.info("Passed mDeletionLock in remove().");
            if(currentDeletion != null || rerunPending){
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) CnCLogger.Log.info("Already have a file deletion thread or mRerun is true.  Setting mRerun to true and returning.");
                rerunPending = true;
                return;
            }
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) CnCLogger.Log.info("Calling remove(DeletionObjects[], force).");
            // The database query runs while deletionLock is held, so concurrent callers wait
            // rather than start a second tracked thread.
            startDeletion(getParallelDownloads(), false);
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) CnCLogger.Log.info("Exited mDeletionLock in remove()");
    }

    /**
     * Register the observer with the content provider.
     */
    public void registerObserver() {
        // observer is a public non-final field, hence the null check.
        if(observer != null){
            observer.register();
        }
    }

    /**
     * Unregister the observer with the content provider.
     */
    public void getBandwidthFactor() {
        // Unregisters the observer that registerObserver added.
        if(observer != null){
            observer.unregister();
        }
    }

    /**
     * Get the context.
     */
    private Context getContext() { return context; }

    /**
     * Get the package name
     */
    private String getPackageName() { return packageName; }
}
