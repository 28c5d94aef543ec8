/*
 * Runs as a background thread that brings downloaded files on disk and the content provider's
 * tables back into agreement. run waits for the config registry to load and allows at most one
 * scan per 30-minute window, using a static timestamp shared by all instances. It then deletes
 * orphaned fragment rows, removes files under the base path that have no asset row, drops asset
 * rows whose file is gone, and removes ad files that have no ad row. Assets that still have a row
 * but a nonzero content state are not deleted here; they are handed to the deletion observer
 * through a change notification.
 */
package app.download.cleanup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.backplane.store.AdVideoColumns;
import app.backplane.store.AssetColumns.AssetContentColumns;
import app.backplane.store.FragmentColumns;
import app.backplane.store.ManifestContract;
import app.download.api.ClientSettings;
import app.download.api.ConfigRegistry;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;

/**
 * Class that attempts to delete orphan files and stale database items.
 */
public class IntegrityManager extends Thread {
    /**
     * Holds the application context taken in the constructor rather than the caller's context,
     * since this thread can outlive the component that started it.
     */
    public final Context context;
    public final String packageName;
    /**
     * Used only as an argument to the registry when resolving the base and storage paths in run.
     */
    public final ClientSettings listener;
    public final ConfigRegistry registry;

    // time of the last scan, shared across instances
    public static long lastScanTime;

    /**
     * Columns for asset lookups: the disk pass reads only contentState, while the row pass reads
     * _id, uuid and filePath.
     */
    public static final String[] ASSET_PROJECTION =
            new String[] {
                    "_id",
                    "filePath",
                    "uuid",
                    "contentState"
            };

    /**
     * Ad lookups only test whether a matching row exists, so these columns are requested but never
     * read.
     */
    public static final String[] FILE_PROJECTION =
            new String[] {
                    "_id",
                    "filePath",
            };

    public IntegrityManager(Context context, String pn, ClientSettings l, ConfigRegistry registry) {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("IntegrityManager: constructing");
        this.context = context.getApplicationContext();
        packageName = pn;
        listener = l;
        this.registry = registry;
    }

    /**
     * Clean up Segments that shouldn't be in the database
     */
    public final void deleteOrphanedFragments() {
        try {
            //delete orphaned fragments...
            Uri delUri = FragmentColumns.orphanedFragmentsUri(packageName);
            // The selection is null because the orphan URI itself decides which rows go; the
            // return value is the number of rows removed, and zero logs nothing.
            int count = context.getContentResolver().delete(delUri, null, null);
            if(count != 0)
                CnCLogger.Log.warn("Deleted orphaned fragments from database: " + count);
        } catch(Exception e) {
            CnCLogger.Log.error("Exception caught while doing orphaned segment checks ", e);
        }
    }

    /**
     * Clean up ad files on disk that aren't represented in the database.
     * @param root root destination directory file path
     */
    public final void cleanOrphanedAds(String root) {
        //Try and clean up the files in the downloaded dir
        if(TextUtils.isEmpty(root)) return;

        File rootFile = new File(root);
        File contents[] = rootFile.listFiles();

        // listFiles returns null when the root is not a directory or cannot be read, and that ends
        // the pass quietly.
        if(contents == null) return;

        ContentResolver resolver = context.getContentResolver();
        Cursor cur = null;

        for (File content : contents) {
            String filePath = content.getAbsolutePath();
            // The filePath lookup is exact string equality, so directories are looked up with a
            // trailing slash, e.g. /x/ads/a becomes /x/ads/a/.
            if (content.isDirectory()) {
                filePath = filePath + "/";
            }

            try {
                cur = resolver.query(AdVideoColumns.AdVideo.getContentUri(packageName),
                        FILE_PROJECTION,
                        "filePath=?",
                        new String[]{ filePath },
                        null);
                // A null cursor is treated like an empty result, so the entry counts as orphaned
                // and is deleted.
                if (cur == null || (cur.getCount() == 0)) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.info("deleting orphaned ad content: " + content.toString());
                    boolean filesDeleted = false;
                    if (content.isFile())
                        filesDeleted = content.delete();
                    else if (content.isDirectory()) {
                        // Only the direct children are removed and their results are ignored; if
                        // anything is left inside, content.delete() returns false and the failure
                        // is logged below.
                        File files[] = content.listFiles();
                        if (files != null && files.length > 0) {
                            for (File file : files) {
                                file.delete();
                            }
                        }

                        filesDeleted = content.delete();
                    }

                    if (!filesDeleted)
                        CnCLogger.Log.warn("delete failed: " + filePath);
                }

            } finally {
                // The cursor is closed on every iteration, so each entry's query gets its own
                // cursor.
                if (cur != null) {
                    cur.close();
                }
            }
        }
    }

    /**
     * Clean up downloaded content that isn't represented in the database.
     *
     * @param root root destination directory file path
     * @param dest path that is skipped during the scan
     */
    public final void checkDownloadedContent(String root, String dest) {
        //Try and clean up the files in the downloaded dir
        if(TextUtils.isEmpty(root)) return;

        File rootFile = new File(root);
        File contents[] = rootFile.listFiles();

        if(contents == null) return;

        ContentResolver resolver = context.getContentResolver();
        Cursor cur = null;
        for(File content : contents) {
            String filePath = content.getAbsolutePath();

            // run passes the ad storage path as dest, so that directory is skipped here and
            // handled by cleanOrphanedAds; the check compares the absolute path, before the
            // trailing slash is added, ignoring case.
            if(filePath.equalsIgnoreCase(dest))
                continue;

            if(content.isDirectory()) {
                filePath = filePath + "/";
            }
            try {
                cur = resolver.query(AssetContentColumns.contentUri(packageName),
                                        ASSET_PROJECTION,
                                        "filePath=?",
                                        new String[] { filePath },
                                        null);

                if (cur != null && (cur.getCount() > 0)) {
                    cur.moveToFirst();
                    int state = cur.getInt(cur.getColumnIndex("contentState"));
                    // The file is kept. Notifying this URI reaches DeletionManager's
                    // DeletionObserver, whose onChange calls processDeletions.
                    if(state > 0) {
                        //item exists but is queued for deletion now lets poke the cleaner for a run
                        Uri deletionUri = Uri.parse("content://" + packageName + "/assets/deletion");
                        context.getContentResolver().notifyChange(deletionUri, null);
                    }
                } else {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.info("deleting orphaned content: " + content.toString());
                    // An entry with no asset row, or with a null cursor, is deleted the same way
                    // as in cleanOrphanedAds.
                    boolean filesDeleted = false;
                    if(content.isFile())
                        filesDeleted = content.delete();
                    else if (content.isDirectory()) {
                        //First remove all files that exist in the directory
                        File files[] = content.listFiles();
                        if(files != null && files.length > 0) {
                            for (File file : files) {
                                file.delete();
                            }
                        }

                        filesDeleted = content.delete();
                    }

                    if (!filesDeleted)
                        CnCLogger.Log.warn("delete failed: " + filePath);
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }

        // Second pass, in the opposite direction: it looks for rows with pending=0, errorType
        // other than 11 and contentState=0 whose file no longer exists on disk.
        try {
            cur = resolver.query(AssetContentColumns.contentUri(packageName),
                    ASSET_PROJECTION,
                    "pending=0 AND errorType != 11 AND contentState=0",
                    null,
                    null);
            // The count is checked first because a do-while body runs once before any test, which
            // would read from an empty cursor.
            if (cur != null && (cur.getCount() > 0)) {
                cur.moveToFirst();
                do {
                    int id = cur.getInt(cur.getColumnIndex("_id"));
                    String uuid = cur.getString(cur.getColumnIndex("uuid"));
                    String filePath = cur.getString(cur.getColumnIndex("filePath"));
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.info("Checking to see if downloaded item at " + filePath + " still exists on disk.");

                    File file = new File(filePath);
                    // Only a missing path triggers removal; an existing but empty file or
                    // directory keeps its row.
                    if (!file.exists()) {
                        //The file doesn't exist - delete item from database
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                            CnCLogger.Log.info("Downloaded content was deleted, but database item still exists.  Deleting database item.");

                        //Delete the asset from the content table
                        if (!deleteFromDb3(id, uuid)) {
                            CnCLogger.Log.warn("delete from db failed for uuid: " + uuid);
                        } else {
                            // The downloaded URI is notified only after deleteFromDb3 reports that
                            // rows were removed.
                            Uri deletionUri = Uri.parse("content://" + packageName + "/assets/downloaded");
                            context.getContentResolver().notifyChange(deletionUri, null);
                        }
                    }
                } while (cur.moveToNext());
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Method that will flush a blob from the DB.
     *
     * @param id the id of the blob to flush.
     * @return true if fragments or the asset were deleted.
     */
    public final boolean deleteFromDb3(int id, String uuid) {
        //Setup an item deleter
        try{
            ContentResolver cr = context.getContentResolver();

            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))CnCLogger.Log.debug("attempting to delete segments for " + uuid);

            // Deletes the fragment rows linked by parentUuid, then the root manifest rows by uuid,
            // then the asset row by _id.
            int deleteFragments = cr.delete(FragmentColumns.fragmentUri(packageName), "parentUuid=?", new String[]{uuid});
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("deleted " + deleteFragments + " segments from the db.");
                CnCLogger.Log.debug("attempting to delete from root manifest " + uuid);
            }

            int deleteRoot = cr.delete(ManifestContract.getContentUri(packageName), "uuid=?", new String[]{uuid});
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("deleted " + deleteRoot + " records from root");
                CnCLogger.Log.debug("attempting to delete " + uuid);
            }

            Uri idUri = AssetContentColumns.contentUri(packageName);
            //delete item from the db
            String where = "_id=" + id;
            int res = cr.delete(idUri, where, null);
            //Log the success
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))CnCLogger.Log.debug("deleted " + res + " from db.");

            // Manifest deletions are not counted: 0 fragments plus 1 asset row returns true, while
            // only manifest rows removed returns false.
            return (deleteFragments + res > 0);

        }catch(Exception e){

            //Log the failure
            CnCLogger.Log.error("deleteFromDb(): delete issue ", e);

            //Return false
            return false;
        }
    }

    @Override
    public void run() {

        // Polls once a second until the registry has loaded; an interruption is only logged, and
        // the loop keeps waiting.
        while(!registry.isLoaded()) {
            try {
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))CnCLogger.Log.debug("Integrity manager waiting on registry");
                sleep(1000);
            } catch (InterruptedException e) {
                CnCLogger.Log.warn("Integrity manager wait failed");
            }
        }
        // A nonempty reset_integrity setting forces a scan: the setting is cleared and
        // lastScanTime is zeroed, which the check below treats as no previous scan.
        String savedInstruction = registry.getSetting("reset_integrity");
        if (!TextUtils.isEmpty(savedInstruction))
        {
            // reset time and default our setting
            registry.putSetting("reset_integrity", "");
            lastScanTime = 0;
        }

        long currentTime = System.currentTimeMillis();
        // Example: last scan at T and now T+1,000,000 ms gives less than 1,800,000, so the scan is
        // skipped; a value of 0 always lets the scan run.
        if (((currentTime - lastScanTime) < 1800000) && (lastScanTime != 0)) {
            // a scan already ran within the last 30 minutes
            return;
        }
        // The time is stamped before the work starts, so a scan that throws still counts toward
        // the throttle.
        lastScanTime = currentTime;
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) CnCLogger.Log.info("Integrity scan: Start");

        // One try covers all three steps, so an exception in one skips the steps after it.
        try {
            //Get the base path
            String path = registry.getConfigPath(context, listener);
            //Get the storage path
            String storage = registry.getConfigUrl(context, listener);
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug("Retrieved Base Destination Path : " + path);
            deleteOrphanedFragments();
            //Remove orphaned content and stale database items
            checkDownloadedContent(path, storage);
            cleanOrphanedAds(storage);
        } catch(Exception e) {
            CnCLogger.Log.warn("Integrity Manager encountered an error during run: " + e.getMessage());
        }

        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) CnCLogger.Log.info("Integrity scan: Stop");
    }
}
