/*
 * Owns the app's single SQLite database and the schema it holds. DatabaseManager.init builds one
 * DatabaseManager; its constructor stores the destination path in static state, opens a
 * DatabaseConnection, and points the directory monitor at storage folders derived from the
 * settings table. DatabaseConnection opens the database through SchemaHelper, hands it out under
 * one static reentrant lock through acquire/release pairs, and closes it from a main-thread timer
 * after it has been marked idle. SchemaHelper creates every table for a new database; otherwise it
 * walks upgradeSchema forward version by version to 64, moving data wherever a layout changed.
 * Crypto and Sha1Engine serve the step from version 32 to 33, which re-encrypts stored fragment
 * files under a new key. The destination path must be set before the connection opens, because
 * migration steps and the upgrade broadcast read it.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.backplane.store.CacheSettings;
import app.backplane.store.UuidListParser;
import app.filewatch.DirectoryMonitor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import static com.briridor.virtuososdk.utility.logger.CnCLogger.Log;

/**
 * Holds the state the nested classes share through static members: the open database handle, the
 * lock that every acquire/release pair uses, the enabled flag and the destination path. The single
 * instance is created by init and reached through getInstance and getConnection.
 */
public class DatabaseManager
{
    /**
     * Wraps one SchemaHelper. The constructor opens the database right away, so any schema
     * creation or migration runs while the connection is being built. A ten-minute check on the
     * main looper then closes the database once it has been marked idle.
     */
    public static class DatabaseConnection
    {
        /**
         * Opening through this helper is what makes SQLiteOpenHelper compare the stored schema
         * version with 64 and call onCreate, onUpgrade or onDowngrade.
         */
        public SchemaHelper helper = null;
        /**
         * Bound to the main looper, so closeTask runs on the main thread whichever thread built
         * the connection or last acquired the database.
         */
        public Handler handler;
        public Runnable closeTask;
        /**
         * Set to true only through setIdle. Every resetIdleTimer call, and so every acquire,
         * clears it again.
         */
        public boolean idle;

        public DatabaseConnection(Context context)
        {
            idle = false;
            handler = new Handler(Looper.getMainLooper());
            // Each time it fires, it closes the database if the idle flag is set; otherwise it
            // posts itself again for another ten minutes. The database therefore closes only when
            // setIdle(true) came after the last acquire. Example: acquire at minute 0,
            // setIdle(true) at minute 3, no further acquire, so the close happens at minute 10.
            closeTask = new Runnable() {
                @Override
                public void run() {
                    if (isIdle(DatabaseConnection.this)) {
                        close();
                    }
                    else {
                        // Reposting through the static accessors reuses this connection's handler
                        // and task, so exactly one copy of the check stays queued.
                        getHandler(DatabaseConnection.this).postDelayed(getCloseTask(DatabaseConnection.this), 10L * 60L * 1000L); // 10 minutes idle
                    }
                }
            };

            // Construction order matters. The handler and closeTask must exist before
            // resetIdleTimer posts the task, and the helper must exist before openIfNeeded uses
            // it.
            helper = new SchemaHelper(context);

            resetIdleTimer();

            // Opens the database without taking the shared lock. Any pending onCreate, onUpgrade
            // or onDowngrade work therefore runs here, on the constructing thread.
            openIfNeeded();
        }

        /**
         * These static accessors let the anonymous closeTask read the fields of the connection
         * that owns it.
         */
        public static boolean isIdle(DatabaseConnection connection)
        {
            return connection.idle;
        }

        public static Runnable getCloseTask(DatabaseConnection connection)
        {
            return connection.closeTask;
        }

        public static Handler getHandler(DatabaseConnection connection)
        {
            return connection.handler;
        }

        /**
         * Synchronized on this connection, so two threads cannot both see a missing or closed
         * handle and open it twice. The handle is kept in the static DatabaseManager.database
         * field, so getDatabase returns the handle last opened by any connection. The acquire
         * methods call it while already holding the shared lock; the constructor calls it without
         * the lock.
         */
        public final synchronized void openIfNeeded()
        {
            if (getDatabase() == null || !getDatabase().isOpen())
            {
                // getWritableDatabase is where the helper checks the stored version. The first
                // open after the version changes can therefore run a long chain of migration steps
                // before it returns.
                setDatabase(helper.getWritableDatabase());
                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    Log.debug("Database opened");
                }
            }
        }

        /**
         * removeCallbacksAndMessages(null) clears everything queued on this handler, so only the
         * newly posted closeTask remains. The ten-minute window restarts from this call.
         */
        public final synchronized void resetIdleTimer()
        {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(closeTask, 10L * 60L * 1000L); // 10 minutes idle
            idle = false;
        }

        /**
         * Takes the shared lock, so it waits until every other thread that acquired the database
         * has released it. The reentrant lock lets a thread that already holds it close straight
         * away. Afterwards the static handle refers to a closed database; the next acquire sees
         * that isOpen is false and reopens it.
         */
        public void close ()
        {
            try
            {
                getLock().lock();

                helper.close();
                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    Log.debug("Database closed");
                }
                getLock().unlock();
            }
            catch (Exception e)
            {
                Log.error("exception while closing database", e);
            }
        }

        /**
         * Blocks on the shared static lock and returns with the lock still held. Each call must be
         * matched by exactly one release, normally in a finally block as the DatabaseManager
         * constructor does. Because the lock is reentrant, nested acquires on one thread are
         * allowed but need the same number of releases. Each acquire also restarts the idle timer
         * and reopens a closed database before returning the shared handle.
         */
        public SQLiteDatabase acquireDatabase()
        {
            getLock().lock();
            resetIdleTimer();
            if (getDatabase() == null || !getDatabase().isOpen())
            {
                openIfNeeded();
            }
            return getDatabase();
        }

        /**
         * Runs the same steps as acquireDatabase and returns the same handle. The helper only ever
         * opens with getWritableDatabase, so no separate read-only handle exists.
         */
        public SQLiteDatabase acquireWritableDatabase()
        {
            getLock().lock();
            resetIdleTimer();
            if (getDatabase() == null || !getDatabase().isOpen())
            {
                openIfNeeded();
            }
            return getDatabase();
        }

        /**
         * Drops one hold of the shared lock. If the calling thread holds no lock, unlock throws
         * IllegalMonitorStateException; that is logged here and not rethrown.
         */
        public void release ()
        {
            try
            {
                getLock().unlock();
            }
            catch (Exception e) {
                Log.error("exception while unlocking database", e);
            }
        }

        /**
         * Takes effect only when closeTask next fires, and only if no acquire has cleared the flag
         * in the meantime.
         */
        public void setIdle(boolean idle){
            this.idle = idle;
        }

        /**
         * Defines the on-disk schema at version 64. It also holds every create, upgrade, downgrade
         * and data-migration routine that SQLiteOpenHelper triggers when the database is opened.
         */
        public static class SchemaHelper extends SQLiteOpenHelper
        {
            /**
             * Kept so that onUpgrade can send its broadcast through this context.
             */
            public Context context;

            public SchemaHelper(Context context)
            {
                // The version passed here is 64. It must match the version that the last step in
                // upgradeSchema reaches (case 63 sets 64) and the target that onCreate passes.
                super(context, "virtuososdk.db", new CacheCursorFactory(), 64);
                this.context = context;
            }

            @Override
            public void onCreate(SQLiteDatabase db)
            {
                // A new database has no tables. Starting from 0 lands in the first case of
                // upgradeSchema, which creates every table in its current form and jumps straight
                // to 64.
                upgradeSchema(db, 0, 64);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
            {
                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    Log.debug("Upgrading database from version " + oldVersion + " to " + newVersion);
                }

                upgradeSchema(db, oldVersion, newVersion);
                // When the flag is off, the migration still runs but no sync broadcast goes out.
                // In this file only the step from 33 to 34 calls setEnabled(true), so an upgrade
                // that passes that step broadcasts in the same pass.
                if (!DatabaseManager.isEnabled())
                {
                    return;
                }

                // The extras ask the receiver to force a sync and label the reason "dbupgrade".
                // The action string starts with the static destination path, which the
                // DatabaseManager constructor sets before it opens the connection.
                Bundle extras = new Bundle();
                extras.putBoolean("force_backplane_sync", true);
                extras.putString("fcheck", "dbupgrade");

                // Sent in this helper's context and aimed at
                // VirtuosoService.ServiceMessageReceiver, which is named as the target class.
                CommonUtil.BroadcastUtil.sendBroadcastInContext(getDestinationPath() + ".virtuoso.intent.action.BACKPLANE_SYNC_DEVICE",
                        extras, context, VirtuosoService.ServiceMessageReceiver.class);
            }

            /**
             * SQLiteOpenHelper calls this when the stored version is above the helper's version;
             * overriding it replaces the base class's default failure. A target below 62 discards
             * all data and rebuilds. Targets of 62 and up keep the data and only attempt to
             * rebuild the file table.
             */
            @Override
            public void onDowngrade (SQLiteDatabase db, int oldVersion, int newVersion)
            {
                Log.error("DATABASE DOWNGRADE DETECTED FROM VERSION: " + oldVersion + " TO VERSION: " + newVersion);
                if(newVersion < 62) {
                    Log.error("DATABASE DOWNGRADE TO VERSION: " + newVersion + " UNSUPPORTED");
                    Log.error("ALL EXISTING APP DATA WILL BE DELETED");
                    // Every table in this list is dropped before the rebuild. Tables whose create
                    // methods drop their own old copy are recreated by the rebuild either way.
                    db.execSQL("DROP TABLE IF EXISTS file");
                    db.execSQL("DROP TABLE IF EXISTS registry");
                    db.execSQL("DROP TABLE IF EXISTS event");
                    db.execSQL("DROP TABLE IF EXISTS feed");
                    db.execSQL("DROP TABLE IF EXISTS fragment");
                    db.execSQL("DROP TABLE IF EXISTS manifest");
                    db.execSQL("DROP TABLE IF EXISTS providers");
                    db.execSQL("DROP TABLE IF EXISTS settings");
                    db.execSQL("DROP TABLE IF EXISTS backplane");
                    db.execSQL("DROP TABLE IF EXISTS downloadRemoved");
                    db.execSQL("DROP TABLE IF EXISTS downloadEnd");
                    db.execSQL("DROP TABLE IF EXISTS asset_keys");
                    db.execSQL("DROP TABLE IF EXISTS adverts");
                    db.execSQL("DROP TABLE IF EXISTS adResponses");
                    db.execSQL("DROP TABLE IF EXISTS adslots");
                    db.execSQL("DROP TABLE IF EXISTS adfiles");
                    db.execSQL("DROP TABLE IF EXISTS assetQueue");

                    // Starting from 0 sends the rebuild through the first case of upgradeSchema,
                    // which creates all tables and seeds the registry, salt and seed rows.
                    upgradeSchema(db, 0, newVersion);
                }
                else
                {
                    Log.error("DATABASE DOWNGRADE TO VERSION: " + newVersion + " MAY LIMIT SDK FUNCTIONALITY");
                    // The version returned by downgradeFileTable is not used here.
                    downgradeFileTable(db,oldVersion,newVersion);
                }
            }

            /**
             * Steps down one version per call, the same way upgradeSchema steps up. Only
             * oldVersion 63 has a step; any other value is returned unchanged. Example: (63, 62)
             * rebuilds the file table, then (62, 62) returns 62. (64, 63) hits the default case
             * and returns 64.
             */
            public int downgradeFileTable(SQLiteDatabase db, int oldVersion, int newVersion) {
                if(newVersion == oldVersion){
                    return newVersion;
                }
                else {
                    switch (oldVersion) {
                        case 63:
                            // The rename, recreate, copy and drop run in one transaction. If any
                            // of them throws SQLiteException, setTransactionSuccessful is skipped
                            // and endTransaction rolls everything back, so the old file table
                            // stays as it was. In both cases the method then recurses to 62.
                            db.beginTransaction();
                            try {
                                // rename file table
                                db.execSQL("ALTER TABLE file RENAME TO tmp_filetable");

                                //recreate file table
                                createFileTable(db);

                                // The select list is the text returned by fileColumnDefinitions,
                                // the same method createFileTable used to build the new table.
                                db.execSQL("INSERT INTO file SELECT " + fileColumnDefinitions() + " FROM tmp_filetable");
                                db.execSQL("DROP TABLE tmp_filetable");
                                db.setTransactionSuccessful();
                            } catch (SQLiteException e) {
                                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                    Log.debug("File table column delete downgrade failed. Assume already complete", e);
                                }
                            } finally {
                                db.endTransaction();
                            }
                            //now call recursively to decrement further
                            return downgradeFileTable(db, 62, newVersion);
                        default:
                            return oldVersion;
                    }
                }
            }

            public void insertIds(SQLiteDatabase db) {
                //create app ids for restore use
                String cts = "" + System.currentTimeMillis()/1000L;
                // The value hashed is the seconds timestamp, then a fixed string, then the
                // timestamp again. For example, cts "123" gives "123" plus the fixed text plus
                // "123".
                String fullKey = cts+"examplevendor"+cts;
                String versionKey;
                try
                {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    digest.reset();
                    byte[] data = digest.digest(fullKey.getBytes());
                    // BigInteger with signum 1 reads the digest as unsigned. toString(16) drops
                    // leading zeros, so the hex can be shorter than 64 characters; a first byte of
                    // 0x0A gives a leading "a" instead of "0a".
                    versionKey = new BigInteger(1, data).toString(16);
                }
                catch (NoSuchAlgorithmException e)
                {
                    Log.error("Caught NoSuchAlgorithmException during ids creation");
                    // The fallback keeps the stored format "seconds:hash", with "0" as the hash.
                    versionKey = "0";
                }
                ContentValues v = new ContentValues();
                v.put("name", "ids");
                v.put("value", cts+":"+versionKey);
                // registry.name is UNIQUE, so inserting a second "ids" row fails.
                // SQLiteDatabase.insert reports that by returning -1 rather than throwing; the
                // failure is only logged.
                long id = db.insert("registry", "value", v);
                if (id == -1) {
                    Log.error("Problem inserting ids in registry");
                }
            }

            /**
             * Runs in the step from 22 to 23. It adds the queuePosition column, sets every file
             * row to the largest int, and then gives each uuid listed in the registry's
             * pendingQueue value its index in that list.
             */
            public void migrateQueuePosition(SQLiteDatabase db)
            {
                if (Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                {
                    Log.info("queue migration");
                }

                // add column
                db.execSQL("ALTER TABLE file ADD queuePosition INTEGER DEFAULT 2147483647");

                // The registry dump is debug output only and changes nothing. It is the same dump
                // that dumpRegistry produces.
                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    Cursor cursor = null;
                    try
                    {
                        Log.debug("REGISTRY dump");
                        cursor = db.query("registry", null, null, null, null, null, null);

                        if (cursor != null)
                        {
                            StringBuilder columns = new StringBuilder();
                            for (String column : cursor.getColumnNames())
                            {
                                columns.append(column);
                                columns.append("\t");
                            }
                            Log.debug(columns.toString());

                            while (cursor.moveToNext())
                            {
                                StringBuilder row = new StringBuilder();
                                for (int i = 0; i < cursor.getColumnCount(); i++)
                                {
                                    String string = cursor.getString(i);
                                    if (TextUtils.isEmpty(string))
                                    {
                                        string = "null";
                                    }
                                    row.append(string);
                                    row.append("\t");
                                }
                                Log.debug(row.toString());
                            }
                        }
                    }
                    finally
                    {
                        if (cursor != null && !cursor.isClosed())
                        {
                            cursor.close();
                        }
                    }
                }

                // Integer.MAX_VALUE matches the column default in the ALTER above, so every
                // position given to a queued uuid is smaller than that of an unqueued file.
                int defaultPosition = Integer.MAX_VALUE;
                ContentValues values = new ContentValues();
                Cursor c = null;
                try
                {
                    values.put("queuePosition", defaultPosition); /*this is our initial position */
                    // With no where clause, this writes the value to every existing file row.
                    db.update("file", values, null, null);

                    String[] registryColumns = new String[] { "name", "value" };
                    String registrySelection = "name=? OR name=? ";
                    String[] registrySelectionArgs = new String[] { "pendingQueue", "pendingQueueActive" };

                    List<String> queuedUuids = null;
                    // Reads both registry keys. Only pendingQueue feeds the positions, and its
                    // text is turned into a uuid list by UuidListParser.
                    c = db.query("registry", registryColumns, registrySelection, registrySelectionArgs, null, null, null);
                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst();
                        while (!c.isAfterLast()) {
                            String name = c.getString(0);
                            String value = c.getString(1);
                            if ("pendingQueue".equals(name)) {
                                queuedUuids = UuidListParser.parse(value);
                            }
                            if ("pendingQueueActive".equals(name)) {
                                TextUtils.isEmpty(value);
                            }
                            c.moveToNext();
                        }

                        c.close();
                    }

                    // update pending queue
                    if (queuedUuids != null)
                    {
                        // Positions are list indexes, and blank entries are skipped without
                        // reusing their index. Example: [a, "", b] gives a=0 and b=2. If a uuid
                        // appears twice, the later index wins because the second update overwrites
                        // the first. A uuid with no file row updates nothing.
                        String[] fileSelectionArgs = null;
                        try {
                            // All position updates commit together. If the loop throws,
                            // endTransaction in the finally block runs without the success mark
                            // and undoes them.
                            db.beginTransaction();
                            for (int i = 0; i < queuedUuids.size(); i++)
                            {
                                String uuid = queuedUuids.get(i);
                                if (TextUtils.isEmpty(uuid))
                                {
                                    continue;
                                }
                                values = new ContentValues();
                                values.put("queuePosition", i);
                                String fileSelection = "uuid=?";
                                fileSelectionArgs = new String[] { uuid };
                                db.update("file", values, fileSelection, fileSelectionArgs);
                            }
                            db.setTransactionSuccessful();
                        }
                        finally {
                            db.endTransaction();
                        }
                    }
                }
                catch (Throwable e)
                {
                    // Closes the registry cursor and rethrows, so the failure propagates out of
                    // upgradeSchema instead of being absorbed.
                    if (c != null && !c.isClosed())
                    {
                        c.close();
                    }
                    throw e;
                }

                // Debug output only: dumps the whole file table after the positions have been
                // written.
                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    Cursor cursor = null;
                    try
                    {
                        cursor = db.query("file", null, null, null, null, null, null);

                        if (cursor != null)
                        {
                            StringBuilder columns = new StringBuilder();
                            for (String column : cursor.getColumnNames())
                            {
                                columns.append(column);
                                columns.append("\t");
                            }
                            Log.debug(columns.toString());

                            while (cursor.moveToNext())
                            {
                                StringBuilder row = new StringBuilder();
                                for (int i = 0; i < cursor.getColumnCount(); i++)
                                {
                                    String string = cursor.getString(i);
                                    if (TextUtils.isEmpty(string))
                                    {
                                        string = "null";
                                    }
                                    row.append(string);
                                    row.append("\t");
                                }
                                Log.debug(row.toString());
                            }
                        }
                    }
                    finally
                    {
                        if (cursor != null && !cursor.isClosed())
                        {
                            cursor.close();
                        }
                    }
                }
            }

            /**
             * Runs in the step from 32 to 33. It loads or creates the seed and salt, then walks
             * every fragment row with enc_fragment=1. For a pending row it deletes the file; for
             * any other row it rewrites the file through Crypto.reencryptFile and updates
             * currentSize when the length changed. Finally it zeroes currentSize on pending
             * encrypted rows. Any Throwable is logged and not rethrown, so the upgrade goes on to
             * the next step.
             */
            public void reencryptInsecureKeys(SQLiteDatabase db)
            {
                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    Log.debug("reencryptInsecureKeys");
                }

                // Both calls write a new registry row when theirs is missing, so after this line
                // the values exist in the database whenever their inserts succeeded.
                String vs = Crypto.loadOrCreateSeed(db);
                byte[] salt = Crypto.getSalt(db);
                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    Log.debug ("reencryptInsecureKeys salt length is: " + salt.length);
                }

                // With an empty or null seed, no file is touched, yet upgradeSchema still records
                // the step as done.
                if (TextUtils.isEmpty(vs))
                {
                    Log.error("cannot perform reencryption. No access to vs");
                    return;
                }

                // Counters for the final debug line. presets counts pending rows; presetsFile
                // counts pending rows whose file existed and was passed to delete(). The result of
                // delete() is not checked.
                int presets = 0;
                int presetsFile = 0;

                Cursor c = null;
                try
                {
                    String[] fragmentColumnsArray = { "_id", "filePath", "pending" };
                    final String selection = "enc_fragment=1";

                    c = db.query("fragment", fragmentColumnsArray, selection, null, null, null, null);

                    if (c != null && c.moveToFirst())
                    {
                        int filePathColumn = c.getColumnIndex("filePath");
                        int pendingColumn = c.getColumnIndex("pending");
                        int idColumn = c.getColumnIndex("_id");
                        long length = 0L;
                        // moveToFirst has already returned true, so the loop body runs once for
                        // the first row; each later pass advances with moveToNext until it returns
                        // false.
                        for (boolean hasData = true; hasData; hasData = c.moveToNext())
                        {
                            String path = c.getString(filePathColumn);

                            int pending = c.getInt(pendingColumn);
                            // pending is read as an int, and only the value 1 counts as pending.
                            boolean pend = pending == 1;
                            if (pend)
                            {
                                presets++;
                            }

                            if (!TextUtils.isEmpty(path))
                            {
                                File f = new File(path);
                                if (f.exists())
                                {
                                    if (pend)
                                    {
                                        f.delete();
                                        ++presetsFile;
                                    }
                                    else
                                    {
                                        long oldLength = f.length();
                                        // Returns the file's new length, or 0 when anything in the
                                        // re-encryption throws. A value above zero is treated as
                                        // success.
                                        length = Crypto.reencryptFile(vs, f, salt);

                                        if (length > 0)
                                        {
                                            if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                            {
                                                Log.debug("reencrypted.");
                                            }

                                            // currentSize is rewritten only when the byte length
                                            // changed. For example, an old length of 1000 and a
                                            // new length of 1016 writes 1016, while equal lengths
                                            // leave the row alone.
                                            if (oldLength != length)
                                            {
                                                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                                {
                                                    Log.debug("updating size.");
                                                }

                                                ContentValues v = new ContentValues();
                                                v.put("currentSize", length);
                                                // The row id comes from the cursor as a long, so it
                                                // is concatenated straight into the where clause
                                                // with no bound argument.
                                                String where = "_id=" + c.getLong(idColumn);
                                                int count = db.update("fragment", v, where, null);

                                                if (count > 0)
                                                {
                                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                                    {
                                                        Log.debug("updated okay.");
                                                    }
                                                }
                                                else
                                                {
                                                    Log.warn("updated not okay.");
                                                }
                                            }
                                        }
                                        else
                                        {
                                            Log.error("reencrypt failed for " + path);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // This branch is reached only when the stored path is empty or
                                // null. A non-empty path whose file does not exist is skipped
                                // without a log line.
                                Log.warn("encryption file " + path + " not found");
                            }
                        }
                    }
                    else
                    {
                        Log.warn("Did not retreive any encrypted segments.");
                    }

                    // After the loop, currentSize is set to 0 on every row that is both pending
                    // and encrypted, whether or not its file existed.
                    ContentValues v = new ContentValues();
                    v.put("currentSize", 0);

                    String actualSelection = "pending=1 AND enc_fragment=1";

                    int count = db.update("fragment", v, actualSelection, null);

                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    {
                        Log.debug("reset " + count + " pending encryptions : tracked [ presets: " + presets + ", presets_file: " + presetsFile);
                    }
                }
                catch (Throwable e)
                {
                    Log.error("reencryption failed with Exception " + e.getClass().getSimpleName() +
                            " : " + e.getMessage());
                }
                finally
                {
                    if (c != null && !c.isClosed())
                    {
                        c.close();
                    }
                }
            }

            /**
             * Keeps the first asset_keys row for each (uuid, cache_id) pair in cursor order and
             * deletes the later ones by _id. createAssetKeyIndexes calls it first because the
             * composite unique index cannot be built while duplicates exist. An empty table is
             * detected by the count query, and the scan is skipped.
             */
            public void removeDuplicateAssetKeys(SQLiteDatabase db){
                Cursor cRowCount = null;
                Cursor asset_keys = null;

                try{
                    //Attempt to fetch the asset_keys table row count:
                    cRowCount = db.rawQuery("SELECT count(_id) FROM asset_keys", null);
                    // The count query only decides whether to scan; the counted number is not used
                    // after this check.
                    if(cRowCount != null && cRowCount.moveToFirst() && cRowCount.getInt(0) > 0){
                        // if the asset_keys table has data in it then we need to go through and clear out any duplicate entries:

                        Set<String> tuples = new HashSet<String>();
                        // Collects the _id values to delete. Deletion waits until the scan ends so
                        // that no rows are removed while the cursor is still reading.
                        List<Integer> duplicates = new ArrayList<Integer>();

                        // The ID, UUID and Cache ID all need to be pulled for asset_keys entries.
                        String[] asset_key_columns = { "_id", "uuid", "cache_id" };

                        // obtain all the asset_keys
                        asset_keys = db.query("asset_keys", asset_key_columns, null, null, null, null, null);

                        // Each key is the plain concatenation of uuid and cache_id with no
                        // separator. A null column comes back from getString as null, which Java
                        // concatenation turns into the text "null".
                        if(asset_keys != null && asset_keys.moveToFirst()){
                            boolean keysAdvanced = true;
                            while(keysAdvanced){
                                // concatenate the UUID and CacheID to create a "tuple" for comparison
                                // and insert the tuple into the set for checking against
                                String tuple = asset_keys.getString(1) + asset_keys.getString(2);

                                // if the tuple is already in the set, schedule it for deletion:
                                if(tuples.contains(tuple)){
                                    // The first occurrence went into the set, so only later rows
                                    // with the same key reach this list.
                                    duplicates.add(asset_keys.getInt(0));
                                }
                                else{
                                    tuples.add(tuple);
                                }
                                keysAdvanced = asset_keys.moveToNext();
                            }
                        }

                        // delete all dupes.
                        for(Integer id : duplicates){
                            // One delete per duplicate, each matched by its integer _id.
                            String where_conditions = "_id = " + id.toString();
                            db.delete("asset_keys", where_conditions, null);
                        }
                    }
                }
                finally {
                    if (cRowCount != null && !cRowCount.isClosed())
                    {
                        cRowCount.close();
                    }
                    if (asset_keys != null && !asset_keys.isClosed())
                    {
                        asset_keys.close();
                    }
                }
            }

            /**
             * Builds the full set of indexes. It needs fragment.segIndx, added in the step from 59
             * to 60, and the asset_keys table with cache_id, so it runs only for a new database
             * and in the step from 59 to 60.
             */
            public void createIndexes(SQLiteDatabase db){
                createStep22Indexes(db);
                // The segIndx index is kept out of createStep22Indexes because that column does
                // not exist until the step from 59 to 60.
                db.execSQL("CREATE INDEX IF NOT EXISTS FragmentTable_segIndx_idx ON fragment(segIndx);");
                createAssetKeyIndexes(db);
            }

            /**
             * The indexes whose tables and columns exist from upgrade step 22 on; createIndexes adds
             * those of the fragment's segIndx column and the asset_keys table, which come later.
             */
            public void createStep22Indexes(SQLiteDatabase db){
                db.execSQL("CREATE INDEX IF NOT EXISTS FileTable_FeedUuid_idx ON file(feedUuid);");
                db.execSQL("CREATE INDEX IF NOT EXISTS FileTable_Uuid_idx ON file(uuid);");
                db.execSQL("CREATE INDEX IF NOT EXISTS FileTable_AssetId_idx ON file(assetId);");
                db.execSQL("CREATE INDEX IF NOT EXISTS FileTable_creation_idx ON file(creationTime);");
                db.execSQL("CREATE INDEX IF NOT EXISTS FileTable_modification_idx ON file(modifyTime);");
                db.execSQL("CREATE INDEX IF NOT EXISTS FileTable_completed_idx ON file(completeTime);");

                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS RegistryTable_name_idx ON registry(name);");

                db.execSQL("CREATE INDEX IF NOT EXISTS FragmentTable_parentUuid_idx ON fragment(parentUuid);");

                db.execSQL("CREATE INDEX IF NOT EXISTS FeedTable_FeedUuid_idx ON feed(feedUuid);");
            }

            /**
             * Every statement uses IF NOT EXISTS, so repeat calls leave existing indexes alone. It
             * is reached from the steps that start at 34, 35 and 52 and from createIndexes; coming
             * from 34, the fall-through into 35 runs it twice. Duplicates are removed each time,
             * just before the composite unique index.
             */
            public void createAssetKeyIndexes(SQLiteDatabase db){
                db.execSQL("CREATE INDEX IF NOT EXISTS KeyTable_uuid_idx ON asset_keys(uuid);");
                db.execSQL("CREATE INDEX IF NOT EXISTS KeyTable_cache_id_idx ON asset_keys(cache_id);");

                //this removes all duplicate key entries with the same uuid and cache id. This is needed because our index requires all values be unique.
                removeDuplicateAssetKeys(db);

                // Fails if any two rows still share uuid and cache_id, which is why
                // removeDuplicateAssetKeys runs just before it.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS KeyTable_uuidcache_idx ON asset_keys(uuid, cache_id);");

            }

            /**
             * Each call runs one case, or a chain of cases that fall through, advances oldVersion,
             * and calls itself again until oldVersion equals newVersion; then it returns that
             * version. Example for 61 to 64: case 61 creates assetQueue and sets 62; the next call
             * runs case 62, falls into 63 and sets 64; the third call finds the versions equal and
             * returns 64.
             */
            @SuppressWarnings("squid:S138")
            public int upgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion)
            {
                // The value 9999 on either side drops the file and registry tables and rebuilds
                // through onCreate, which starts again from version 0.
                if (newVersion == 9999 || oldVersion == 9999)
                {
                    db.execSQL("DROP TABLE IF EXISTS file");
                    db.execSQL("DROP TABLE IF EXISTS registry");

                    onCreate(db);
                    return newVersion;
                }

                if (oldVersion != newVersion)
                {
                    Cursor cursor = null;
                    // Declared outside the switch and used only by the step from 50 to 51.
                    switch (oldVersion)
                    {
                        // Path for a new database, or for versions 0 to 2. Every table is created
                        // in its current form and oldVersion jumps to 64, so none of the later
                        // steps run. The registry is created before the Crypto calls because both
                        // of them insert rows into it. createIndexes runs after the file,
                        // registry, fragment, feed and asset_keys tables exist.
                        case 0:
                        case 1:
                        case 2:
                            db.execSQL("DROP TABLE IF EXISTS file");
                            createFileTable(db);
                            db.execSQL("DROP TABLE IF EXISTS registry");
                            createRegistryTable(db);
                            db.execSQL("DROP TABLE IF EXISTS event");
                            createEventTable(db);
                            db.execSQL("DROP TABLE IF EXISTS feed");
                            createFeedTable(db);
                            db.execSQL("DROP TABLE IF EXISTS fragment");
                            createFragmentTable(db);
                            db.execSQL("DROP TABLE IF EXISTS manifest");
                            createManifestTable(db);
                            db.execSQL("DROP TABLE IF EXISTS providers");
                            // The providers table is dropped but not recreated here.
                            // createSettingsTable, createBackplaneTable and several other create
                            // methods drop their own old tables first.
                            createSettingsTable(db);
                            createBackplaneTable(db);
                            createAssetKeysTable(db);
                            createIndexes(db);
                            // Called for their side effects: they store a salt row and a seed row
                            // in the new registry so that later Crypto work finds them.
                            Crypto.getSalt(db);
                            Crypto.loadOrCreateSeed(db);
                            createDownloadRemovedTable(db);
                            createDownloadEndTable(db);
                            createAssetViewedTable(db);
                            createAdTables(db);
                            createAssetQueueTable(db);
                            createPlaylistControlTable(db);
                            // Jumps straight to the current version, because every table was just
                            // created in its current form.
                            oldVersion = 64;
                            break;
                        // Adds the queue and content columns and gives every existing file row
                        // contentType 1. The fragment table is dropped and recreated, so its rows
                        // do not survive this step.
                        case 3:
                        {
                            db.execSQL("ALTER TABLE file ADD addedToQueue BOOLEAN DEFAULT 0");
                            db.execSQL("ALTER TABLE file ADD contentType INTEGER");
                            db.execSQL("ALTER TABLE file ADD parentUuid TEXT");
                            db.execSQL("ALTER TABLE file ADD completeTime INTEGER");
                            ContentValues v = new ContentValues();
                            v.put("contentType", 1);
                            db.update("file", v, null, null);
                            db.execSQL("DROP TABLE IF EXISTS fragment");
                            createFragmentTable(db);
                            oldVersion = 4;
                            break;
                        }
                        case 4:
                        {
                            db.execSQL("ALTER TABLE file ADD clientAuthority TEXT");

                            ContentValues v = new ContentValues();
                            // Fills the new column on every file row with the static destination
                            // path, which the DatabaseManager constructor assigns before creating
                            // the connection.
                            v.put("clientAuthority", getDestinationPath());

                            db.update("file", v, null, null);
                            oldVersion = 5;
                            break;
                        }
                        // Steps 5, 13, 14, 15, 17, 18 and 56 change nothing in the schema; they
                        // only raise the version.
                        case 5:
                            oldVersion = 6;
                            break;
                        case 6:
                            // Suppressing event table completely
                            db.execSQL("DROP TABLE IF EXISTS event");
                            oldVersion = 7;
                            break;
                        case 7:
                            // Both HLS counters start at 0 for existing rows through the column
                            // defaults.
                            db.execSQL("ALTER TABLE file ADD hlsFragmentCompletedCount INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE file ADD hlsFragmentCount INTEGER DEFAULT 0");
                            oldVersion = 8;
                            break;
                        case 8:
                            db.execSQL("ALTER TABLE file ADD contentState INTEGER DEFAULT 0");
                            oldVersion = 9;
                            break;
                        case 9:
                            db.execSQL("ALTER TABLE fragment ADD contentLength INTEGER DEFAULT -1");
                            db.execSQL("ALTER TABLE file ADD contentLength INTEGER DEFAULT -1");
                            db.execSQL("ALTER TABLE file ADD hlsRetryCount INTEGER DEFAULT 0");
                            oldVersion = 10;
                            break;
                        case 10:
                            db.execSQL("ALTER TABLE file ADD bitrate INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE file ADD targetDuration INTEGER DEFAULT 0");
                            // Fragment table
                            db.execSQL("ALTER TABLE fragment ADD duration INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE fragment ADD enc_method TEXT");
                            db.execSQL("ALTER TABLE fragment ADD enc_fragment BOOLEAN DEFAULT 0");
                            db.execSQL("ALTER TABLE fragment ADD enc_data TEXT");

                            // Event table
                            createEventTable(db);
                            oldVersion = 11;
                            break;
                        case 11:
                            db.execSQL("ALTER TABLE file ADD firstPlayTime INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE file ADD startWindow INTEGER DEFAULT 0");
                            // endWindow defaults to Long.MAX_VALUE, written out as the literal
                            // 9223372036854775807.
                            db.execSQL("ALTER TABLE file ADD endWindow INTEGER DEFAULT 9223372036854775807");
                            db.execSQL("ALTER TABLE file ADD eap INTEGER DEFAULT -1");
                            db.execSQL("ALTER TABLE file ADD ead INTEGER DEFAULT -1");
                            oldVersion = 12;
                            break;
                        case 12:
                            db.execSQL("ALTER TABLE file ADD httpStatusCode INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE file ADD customHeaders TEXT");
                            db.execSQL("ALTER TABLE fragment ADD httpStatusCode INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE fragment ADD customHeaders TEXT");
                            oldVersion = 13;
                            break;
                        case 13:
                            oldVersion = 14;
                            break;
                        case 14:
                            oldVersion = 15;
                            break;
                        case 15:
                            oldVersion = 16;
                            break;
                        case 16:
                            // These tables are dropped here and are not created anywhere in this
                            // class.
                            db.execSQL("DROP TABLE IF EXISTS catalog");
                            db.execSQL("DROP TABLE IF EXISTS catalogType");
                            db.execSQL("DROP TABLE IF EXISTS network");
                            oldVersion = 17;
                            break;
                        case 17:
                            oldVersion = 18;
                            break;
                        case 18:
                            oldVersion = 19;
                            break;
                        case 19:
                            if (Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                            {
                                Log.info("creating feed table on upgrade");
                            }
                            // createFeedTable uses a plain CREATE with no IF NOT EXISTS, so this
                            // step expects the feed table to be absent.
                            createFeedTable(db);
                            db.execSQL("ALTER TABLE file ADD feedUuid TEXT");
                            oldVersion = 20;
                            break;
                        case 20:
                            db.execSQL("ALTER TABLE file ADD subscribed INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE file ADD subscription_creation_time INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE file ADD autoCreated INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE fragment ADD isRaw BOOLEAN DEFAULT 0");
                            db.execSQL("ALTER TABLE fragment ADD rawTag TEXT");
                            db.execSQL("ALTER TABLE fragment ADD rawData TEXT");
                            db.execSQL("ALTER TABLE file ADD hlsdownloadEncryptionKeys BOOLEAN DEFAULT 1");
                            db.execSQL("ALTER TABLE file ADD playlistType TEXT");
                            db.execSQL("ALTER TABLE file ADD hlsVersion TEXT");
                            db.execSQL("ALTER TABLE file ADD hlsCodecs TEXT");
                            oldVersion = 21;
                            break;
                        case 21:
                            // Moves configuration from registry rows into the new settings and
                            // backplane tables. Exceptions inside it are caught there, so this
                            // step always advances to 22.
                            migrateRegistryToSettings(db);
                            oldVersion = 22;
                            break;
                        case 22:
                            // providers is dropped and the removed column is added before the
                            // queue migration, which changes only the file table and the new
                            // queuePosition column.
                            db.execSQL("DROP TABLE IF EXISTS providers");
                            db.execSQL("ALTER TABLE file ADD removed INTEGER DEFAULT 0");
                            // Must come before the index call below and after every file column
                            // that the migration reads already exists.
                            migrateQueuePosition(db);
                            // create new indexes
                            createStep22Indexes(db);
                            oldVersion = 23;
                            break;
                        case 23:
                            db.execSQL("ALTER TABLE file ADD audio_bitrate INTEGER");
                            db.execSQL("ALTER TABLE file ADD manifest_string TEXT");
                            oldVersion = 24;
                            break;
                        case 24:
                            db.execSQL("ALTER TABLE fragment ADD fileType INTEGER");
                            db.execSQL("ALTER TABLE fragment ADD fileSubtype TEXT");
                            db.execSQL("ALTER TABLE fragment ADD mimeType TEXT");
                            db.execSQL("ALTER TABLE file ADD hlsVideoFragmentCount INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE file ADD hlsVideoFragmentCompletedCount INTEGER DEFAULT 0");
                            createManifestTable(db);
                            oldVersion = 25;
                            break;
                        case 25:
                        {
                            db.execSQL("ALTER TABLE file ADD width INTEGER DEFAULT -1");
                            db.execSQL("ALTER TABLE file ADD height INTEGER DEFAULT -1");
                            ContentValues values = new ContentValues();
                            values.put("width", -1);
                            values.put("height", -1);
                            db.update("file", values, null, null);
                            oldVersion = 26;
                            break;
                        }
                        // Cases 26 through 32 have no break until case 32, so starting at 26 or 27
                        // runs every body down to 32, and starting at 30 runs 30, 31 and 32. All
                        // of them end with version 33.
                        case 26:
                        case 27:
                            db.execSQL("ALTER TABLE backplane ADD backplaneMpd INTEGER DEFAULT 100");
                        case 28:
                            db.execSQL("ALTER TABLE fragment ADD rawAttribs TEXT");
                            db.execSQL("ALTER TABLE fragment ADD rawId INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE fragment ADD rawParent INTEGER DEFAULT 0");
                        case 29:
                            db.execSQL("ALTER TABLE file ADD subContentType INTEGER DEFAULT -1");
                            // Needs the subContentType column added on the line above.
                            updateSubContentTypes(db);
                        case 30:
                            db.execSQL("ALTER TABLE feed ADD feedType TEXT");
                        case 31:
                            db.execSQL("ALTER TABLE feed ADD deleteItemsAfter INTEGER DEFAULT 1");
                            db.execSQL("ALTER TABLE feed ADD downloadSequentially INTEGER DEFAULT 1");
                            // Fills the two new feed columns on every existing row, matching their
                            // defaults.
                            setFeedDefaults(db);
                        case 32:
                            // Debug output only; it runs before reencryptInsecureKeys so the log
                            // shows the registry as it was before re-encryption.
                            dumpRegistry(db);
                            // Both the seed and salt rows and the fragment rows must exist by now;
                            // reencryptInsecureKeys creates the seed and salt if they are missing.
                            reencryptInsecureKeys(db);
                            oldVersion = 33;
                            break;
                        // Adds the licence columns, then writes an ids row, then signs an initial
                        // licence with the backplane keys. generateInitialLicense needs the
                        // licence columns added here first.
                        case 33:
                            db.execSQL("ALTER TABLE backplane ADD licenseKey TEXT");
                            db.execSQL("ALTER TABLE backplane ADD licenseSig TEXT");

                            // The registry name column is UNIQUE, so if an ids row already exists
                            // this insert fails and only logs.
                            insertIds(db);
                            generateInitialLicense(db);
                            // Turning the flag on here makes onUpgrade broadcast a forced sync
                            // when this pass finishes.
                            DatabaseManager.setEnabled(true);
                            oldVersion = 34;
                            break;
                        case 34:
                            db.execSQL("ALTER TABLE file ADD protected BOOLEAN DEFAULT 0");
                            db.execSQL("ALTER TABLE file ADD unsupportedProtection BOOLEAN DEFAULT 0");
                            db.execSQL("ALTER TABLE file ADD hasAllLicenses BOOLEAN DEFAULT 0");
                            db.execSQL("ALTER TABLE file ADD protectionUuid TEXT");
                            createAssetKeysTable(db);
                            createAssetKeyIndexes(db);
                        // Coming from 34, createAssetKeysTable has just built asset_keys with
                        // cache_id, so the ALTER below throws and the empty catch absorbs it.
                        // Starting at 35, the ALTER adds the column.
                        case 35:
                            // This try/catch block ensures that no exception is thrown if the column already exists.
                            try{
                                db.execSQL("ALTER TABLE asset_keys ADD cache_id TEXT");
                            }
                            catch(Exception ex){

                            }

                            // Must come after cache_id exists, because the composite unique index
                            // covers that column.
                            createAssetKeyIndexes(db);
                            db.execSQL("ALTER TABLE file ADD durationSeconds INTEGER DEFAULT -1");
                            oldVersion = 36;
                            break;
                        case 36:
                            db.execSQL("ALTER TABLE settings ADD segsMaxDownloadErrors INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE settings ADD segErrorHttpCode INTEGER DEFAULT 200");

                            db.execSQL("ALTER TABLE backplane ADD backplaneMda INTEGER DEFAULT 9223372036854775807");
                            db.execSQL("ALTER TABLE backplane ADD backplaneMad INTEGER DEFAULT 9223372036854775807");

                            db.execSQL("ALTER TABLE file ADD segmentErrorCount INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE file ADD downloadPermissionCode INTEGER DEFAULT -1");
                            createDownloadRemovedTable(db);
                            createDownloadEndTable(db);
                            oldVersion = 37;
                            break;
                        // Copies the first backplane row's last_authentication into startup_time
                        // when it is positive. If that row also has a user id, the id is written
                        // to every event row; with no user id, the event table is left alone.
                        case 37:
                        {
                            db.execSQL("ALTER TABLE event ADD user_id TEXT");
                            db.execSQL("ALTER TABLE backplane ADD startup_time INTEGER DEFAULT 0");

                            Cursor cursor37 = null;
                            try
                            {
                                // Only the first row is read, through moveToFirst.
                                cursor37 = db.query("backplane", new String[]{"_id", "last_authentication", "backplaneUser"}, null, null, null, null, null);

                                if (cursor37 != null && cursor37.moveToFirst())
                                {
                                    int id = cursor37.getInt(cursor37.getColumnIndex("_id"));
                                    long last_auth = cursor37.getLong(cursor37.getColumnIndex("last_authentication"));
                                    // Values of zero or below leave startup_time at its default of
                                    // 0 and also skip the user id copy.
                                    if (last_auth > 0)
                                    {
                                        ContentValues update = new ContentValues();
                                        update.put("startup_time", last_auth);
                                        db.update("backplane", update, "_id=" + id, null);

                                        String user_id = cursor37.getString(cursor37.getColumnIndex("backplaneUser"));
                                        if (!TextUtils.isEmpty(user_id))
                                        {
                                            // only necessary to make any changes if there is a user id
                                            update = new ContentValues();
                                            update.put("user_id", cursor37.getString(cursor37.getColumnIndex("backplaneUser")));
                                            db.update("event", update, null, null);
                                        }
                                    }
                                }
                            }
                            finally
                            {
                                if (cursor37 != null && !cursor37.isClosed())
                                {
                                    cursor37.close();
                                }
                            }
                            oldVersion = 38;
                            break;
                        }
                        case 38:
                            db.execSQL("ALTER TABLE backplane ADD requirePermisionOnQueued BOOLEAN DEFAULT 0");
                            db.execSQL("ALTER TABLE file ADD downloadPermissionResponse TEXT");
                            oldVersion = 39;
                            break;
                        // Versions 39, 40 and 41 share this step. Each try absorbs the
                        // SQLiteException raised when a column already exists. Within the first
                        // try, a failure on the fragment column also skips the file column.
                        case 39:
                        case 40:
                        case 41:
                            try
                            {
                                db.execSQL("ALTER TABLE fragment ADD lastPercentContribution INTEGER DEFAULT 0");
                                db.execSQL("ALTER TABLE file ADD activePercentOfDownloads INTEGER DEFAULT 0");
                            }
                            catch (SQLiteException e)
                            {
                                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                {
                                    Log.debug("LAST_PERCENT_CONTRIBUTION upgrade failed. Assume already complete");
                                }
                            }
                            // Kept in its own try so it is attempted even when the first pair
                            // failed.
                            try
                            {
                                db.execSQL("ALTER TABLE file ADD assetDownloadLimit INTEGER DEFAULT -1");
                            }
                            catch (SQLiteException e)
                            {
                                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                {
                                    Log.debug("ASSET_DOWNLOAD_LIMIT upgrade failed. Assume already complete");
                                }
                            }
                            oldVersion = 42;
                            break;
                        case 42:
                            db.execSQL("ALTER TABLE downloadRemoved ADD uuid TEXT");
                            db.execSQL("ALTER TABLE downloadEnd ADD uuid TEXT");
                            createAssetViewedTable(db);
                            db.execSQL("ALTER TABLE settings ADD alwaysRequestPermission INTEGER DEFAULT 0");
                            oldVersion = 43;
                            break;
                        case 43:
                            db.execSQL("ALTER TABLE settings ADD maxDownloadConnections INTEGER DEFAULT 0");
                            oldVersion = 44;
                            break;
                        case 44:
                            db.execSQL("ALTER TABLE backplane ADD backplaneMca INTEGER DEFAULT 9223372036854775807");
                            oldVersion = 45;
                            break;
                        case 45:
                            db.execSQL("ALTER TABLE settings ADD audioCodecsToDL TEXT");
                            oldVersion = 46;
                            break;
                        case 46:
                            db.execSQL("ALTER TABLE settings ADD pauseNotifications INTEGER DEFAULT 1");
                            oldVersion = 47;
                            break;
                        // Starts by checking whether settings already has audioCodecsToDL. If it
                        // does, or if the check throws, the rebuild is skipped and the version
                        // still advances to 48.
                        case 47:
                        {
                            // until we actually need the old schema we will test the upgrade is complete
                            // and skip the steps if not required.
                            boolean skipUpgrade = true;

                            Cursor c = null;
                            try
                            {
                                // Querying every column of the table is enough to read its column
                                // names from the cursor; no rows need to be fetched.
                                c = db.query("settings", null, null, null, null, null, null);
                                if (c != null)
                                {
                                    // getColumnIndex returns -1 for a missing column, so
                                    // skipUpgrade is true only when the column is there.
                                    skipUpgrade = c.getColumnIndex("audioCodecsToDL") >= 0;
                                }
                            }
                            catch (Exception e)
                            {
                                Log.warn("Exception in audio codes upgrade test ", e);
                            }
                            finally
                            {
                                if (c != null && !c.isClosed())
                                {
                                    c.close();
                                }
                            }

                            if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            {
                                if (skipUpgrade)
                                {
                                    Log.debug("Audio codecs does not need rename");
                                }
                                else
                                {
                                    Log.debug("AUDIO_CODECS column requires renaming");
                                }
                            }

                            // Rebuild path: rename the old table, create settings in its current
                            // layout, copy the rows across, then drop the old table, all in one
                            // transaction that rolls back on SQLiteException.
                            if (!skipUpgrade)
                            {
                                db.beginTransaction();
                                try
                                {
                                    // rename settings table
                                    db.execSQL("ALTER TABLE settings RENAME TO tmp_settings");

                                    //recreate settings table
                                    createSettingsTable(db);

                                    //copy fields from table to table
                                    final String INSERT_STRING = settingsColumns(false);
                                    // The two lists differ only in the one column that was
                                    // renamed, so the values line up by position. For example, the
                                    // insert list ends "maxDownloadConnections, audioCodecsToDL,
                                    // pauseNotifications" and the select list ends
                                    // "maxDownloadConnections, desiredVideoFormats,
                                    // pauseNotifications".
                                    final String FROM_STRING = settingsColumns(true);

                                    // Columns not in the list, such as autoRenewDrmLicense, take
                                    // their defaults from the new table definition.
                                    db.execSQL("INSERT INTO settings(" + INSERT_STRING + ") SELECT " + FROM_STRING + " FROM tmp_settings");
                                    db.execSQL("DROP TABLE tmp_settings");
                                    db.setTransactionSuccessful();

                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("AUDIO_CODECS column rename completed");
                                    }
                                }
                                catch (SQLiteException e)
                                {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("AUDIO_CODECS column rename upgrade failed. Assume already complete", e);
                                    }
                                }
                                finally
                                {
                                    db.endTransaction();
                                }
                            }
                            oldVersion = 48;
                            break;
                        }
                        case 48:
                            db.execSQL("ALTER TABLE settings ADD externalLock INTEGER DEFAULT 0");
                            oldVersion = 49;
                            break;
                        case 49:
                            db.execSQL("ALTER TABLE event ADD assetUuid TEXT");
                            db.execSQL("ALTER TABLE event ADD appState TEXT");
                            db.execSQL("ALTER TABLE event ADD eventUuid TEXT");
                            oldVersion = 50;
                            break;
                        // Adds the ad columns and ad tables, then multiplies every fragment
                        // duration by 1000 (6 becomes 6000). An exception during the duration pass
                        // is logged, and the step still advances to 51.
                        case 50:
                            db.execSQL("ALTER TABLE file ADD adSupport INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE fragment ADD containsAd INTEGER DEFAULT 0");
                            createAdTables(db);

                            cursor = null;
                            try
                            {
                                // Only _id and duration are read; the row id is then used to
                                // update each row on its own.
                                cursor = db.query("fragment", new String[] {"_id", "duration"}, null, null, null, null, null);

                                boolean hasData = cursor.moveToFirst();
                                ContentValues v = new ContentValues();
                                while (hasData)
                                {
                                    // The same ContentValues object is reused for every row;
                                    // putting the same key again replaces the previous row's
                                    // value.
                                    long durationSeconds = cursor.getLong(1) * 1000; // just multiply by 1000 to get to ms from s.
                                    v.put("duration", durationSeconds);
                                    db.update("fragment", v, "_id=" + cursor.getInt(0), null);
                                    hasData = cursor.moveToNext();
                                }
                            }
                            catch (Exception e)
                            {
                                Log.warn("Fragment duration upgrade failed : " + e.getMessage());
                            }
                            finally
                            {
                                if (cursor != null && !cursor.isClosed())
                                {
                                    cursor.close();
                                }
                            }
                            oldVersion = 51;
                            break;
                        case 51:
                            db.execSQL("ALTER TABLE settings ADD autoRenewDrmLicense INTEGER DEFAULT 1");
                            oldVersion = 52;
                            break;
                        case 52:
                            createAssetKeyIndexes(db);
                            oldVersion = 53;
                            break;
                        case 53:
                            db.execSQL("ALTER TABLE settings ADD langToDL TEXT");
                            db.execSQL("ALTER TABLE settings ADD mimeTypeSettings TEXT");
                            oldVersion = 54;
                            break;
                        case 54:
                            db.execSQL("ALTER TABLE settings ADD qaDRMRefresh INTEGER DEFAULT 0");
                            oldVersion = 55;
                            break;
                        case 55:
                            // createAdTables, run in the step from 50 to 51, already defines
                            // inactive, so the column is added only when it is missing.
                            if (!columnExists(db, "adverts", "inactive")) {
                                db.execSQL("ALTER TABLE adverts ADD inactive INTEGER DEFAULT 0");
                            }
                            oldVersion = 56;
                            break;
                        case 56:
                            oldVersion = 57;
                            break;
                        case 57:
                            db.execSQL("ALTER TABLE settings ADD fastplayCount INTEGER DEFAULT 5");
                            db.execSQL("ALTER TABLE file ADD fastplay BOOLEAN DEFAULT 0");
                            db.execSQL("ALTER TABLE file ADD fastPlayReady BOOLEAN DEFAULT 0");
                            db.execSQL("ALTER TABLE fragment ADD fastplay INTEGER DEFAULT 0");
                            db.execSQL("ALTER TABLE fragment ADD fpBitRate INTEGER DEFAULT 0");
                            oldVersion = 58;
                            break;
                        case 58:
                            // externalLock is added in the step from 48 to 49 and is part of the
                            // settings table rebuilt in the step from 47 to 48, so it is added
                            // here only if neither put it in place.
                            if (!columnExists(db, "settings", "externalLock")) {
                                db.execSQL("ALTER TABLE settings ADD externalLock INTEGER DEFAULT 0");
                            }
                            oldVersion = 59;
                            break;
                        case 59:
                            // The column must exist before createIndexes, which builds an index on
                            // it.
                            db.execSQL("ALTER TABLE fragment ADD segIndx INTEGER DEFAULT 0");
                            createIndexes(db);
                            oldVersion = 60;
                            break;
                        case 60:
                            db.execSQL("ALTER TABLE settings ADD drmFailAsset INTEGER DEFAULT 0");
                            oldVersion = 61;
                            break;
                        case 61:
                            // createAssetQueueTable drops any old assetQueue and creates it with
                            // every current column, so the column checks in the next step find
                            // them already there.
                            createAssetQueueTable(db);
                            oldVersion = 62;
                            break;
                        case 62:
                            // Not guarded, so this expects file.resolution to be absent.
                            db.execSQL("ALTER TABLE file ADD resolution TEXT");
                            if(!columnExists(db, "assetQueue", "itemState")) {
                                db.execSQL("ALTER TABLE assetQueue ADD itemState INTEGER DEFAULT 0");
                            }
                            if(!columnExists(db, "assetQueue", "pendingDate")) {
                                db.execSQL("ALTER TABLE assetQueue ADD pendingDate INTEGER DEFAULT 0");
                            }
                            if(!columnExists(db, "assetQueue", "playbackDate")) {
                                db.execSQL("ALTER TABLE assetQueue ADD playbackDate INTEGER DEFAULT 0");
                            }
                            if(!columnExists(db, "assetQueue", "expired")) {
                                db.execSQL("ALTER TABLE assetQueue ADD expired BOOLEAN DEFAULT 0");
                            }
                            // The same unique index that createAssetQueueTable builds; IF NOT
                            // EXISTS leaves it alone when it is already there.
                            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS Playlist_playlist_name_idx ON assetQueue(queueName,assetId)");
                            // No break follows, so this falls into case 63.
                            createPlaylistControlTable(db);
                        // createBackplaneTable already includes these three columns, so each one
                        // is added only when it is missing.
                        case 63:
                            if(!columnExists(db, "backplane", "appLaunchCount")) {
                                db.execSQL("ALTER TABLE backplane ADD appLaunchCount INTEGER DEFAULT 0");
                            }
                            if(!columnExists(db, "backplane", "appLaunchFrequency")) {
                                db.execSQL("ALTER TABLE backplane ADD appLaunchFrequency INTEGER DEFAULT 14");
                            }
                            if(!columnExists(db, "backplane", "appLaunchLastTimestamp")) {
                                db.execSQL("ALTER TABLE backplane ADD appLaunchLastTimestamp INTEGER DEFAULT 0");
                            }
                            oldVersion = 64;
                            break;
                        default:
                            break;
                    } // end switch

                    // Recurses with the advanced version until it matches the target. For example,
                    // a step that sets 48 leads to a call with (48, 64).
                    return upgradeSchema(db, oldVersion, newVersion);
                }
                else
                {
                    return oldVersion;
                }
            }

            /**
             * Reads the table's column names from a cursor over all columns. A missing table makes
             * the query throw; that is logged and reported as false. The return inside try still
             * runs the finally block, which closes the cursor.
             */
            public final boolean columnExists(SQLiteDatabase db, String tableName, String column) {
                boolean alterColumn = false;
                Cursor c = null;

                try {
                    // Retrieving all table's columns
                    c = db.query(tableName, null, null, null, null, null, null);
                    return ((c != null) && ((c.getColumnIndex(column)) >= 0));
                } catch (Exception e) {
                    Log.warn("Exception in checkColumnExistsInTable ", e);
                } finally {

                    if (c != null && !c.isClosed()) {
                        c.close();
                    }

                }

                return alterColumn;
            }

            /**
             * Single source for the file table's column list. It is used both to create the table
             * and in the downgrade copy. The queuePosition default is built from
             * Integer.MAX_VALUE, which gives 2147483647 and matches the default used in
             * migrateQueuePosition.
             */
            public String fileColumnDefinitions()
            {
                // the fields of the File table.  Used for the downgrade script.
                return "_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT UNIQUE, parentUuid TEXT, feedUuid TEXT, assetUrl TEXT, " +
                        "description TEXT, expectedSize INTEGER DEFAULT -1, contentLength INTEGER DEFAULT -1, currentSize INTEGER, filePath TEXT, errorType INTEGER, " +
                        "assetId TEXT, mimeType TEXT, errorCount INTEGER, creationTime INTEGER, modifyTime INTEGER, completeTime INTEGER, " +
                        "pending BOOLEAN DEFAULT 1, addedToQueue BOOLEAN DEFAULT 0, " +
                        "clientAuthority TEXT, hlsFragmentCompletedCount INTEGER DEFAULT 0, hlsVideoFragmentCompletedCount INTEGER DEFAULT 0, hlsFragmentCount INTEGER DEFAULT 0, hlsVideoFragmentCount INTEGER DEFAULT 0, " +
                        "bitrate INTEGER DEFAULT 0, audio_bitrate INTEGER DEFAULT 0,resolution TEXT, targetDuration INTEGER DEFAULT 0, manifest_string TEXT, " +
                        "hlsdownloadEncryptionKeys BOOLEAN DEFAULT 1, hlsVersion TEXT, playlistType TEXT, hlsCodecs TEXT, " +
                        "contentType INTEGER, subContentType INTEGER DEFAULT -1, width INTEGER DEFAULT -1, height INTEGER DEFAULT -1, contentState INTEGER DEFAULT 0, " +
                        "firstPlayTime INTEGER DEFAULT 0, startWindow INTEGER DEFAULT 0, endWindow INTEGER DEFAULT 9223372036854775807, " +
                        "eap INTEGER DEFAULT -1, ead INTEGER DEFAULT -1, httpStatusCode INTEGER DEFAULT 0, customHeaders TEXT, hlsRetryCount INTEGER DEFAULT 0, " +
                        "subscribed BOOLEAN DEFAULT 0, subscription_creation_time INTEGER DEFAULT 0, removed INTEGER DEFAULT 0, " +
                        "queuePosition INTEGER DEFAULT " + Integer.MAX_VALUE + ", protected BOOLEAN DEFAULT 0, unsupportedProtection BOOLEAN DEFAULT 0, hasAllLicenses BOOLEAN DEFAULT 0, protectionUuid TEXT, " +
                        "durationSeconds INTEGER DEFAULT -1, segmentErrorCount INTEGER DEFAULT 0, downloadPermissionCode INTEGER DEFAULT -1, " +
                        "downloadPermissionResponse TEXT, autoCreated BOOLEAN DEFAULT 0, activePercentOfDownloads INTEGER DEFAULT 0, " +
                        "assetDownloadLimit INTEGER DEFAULT -1, adSupport INTEGER DEFAULT 0, fastplay BOOLEAN DEFAULT 0, fastPlayReady BOOLEAN DEFAULT 0 ";
            }

            /**
             * The null where clause updates every feed row. The empty argument array matches the
             * absence of placeholders.
             */
            public void setFeedDefaults(SQLiteDatabase db)
            {
                ContentValues v = new ContentValues();
                v.put("deleteItemsAfter", 1);
                v.put("downloadSequentially", 1);
                db.update("feed", v, null, new String[] {});
            }

            /**
             * A plain CREATE with no IF NOT EXISTS: the new-database path drops manifest first,
             * and the step from 24 to 25 expects it to be absent.
             */
            public final void createManifestTable(SQLiteDatabase db)
            {
                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    Log.debug("Creating root Manifest table");
                }
                db.execSQL("CREATE TABLE manifest (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, line TEXT, lang TEXT, type INTEGER, sub_folder TEXT);");
            }

            /**
             * Returns one comma-separated list. The flag swaps only the column at the same
             * position, so an INSERT list and a SELECT list built from it line up column for
             * column.
             */
            public String settingsColumns(boolean useTempSettings)
            {
                return "_id, batteryThreshold, cellQuota, cellQuotaStart, destinationPath, httpHeaders, headroom, " +
                        "httpConnTimeout, httpSocketTimeout, maxStorage, progressUpdatePercent, progressUpdateSegment, " +
                        "progressUpdateTime, subsCanDelete, subsMaxBitrate, subsMaxEpisodes, segsMaxDownloadErrors, " +
                        "segErrorHttpCode, throttleDownload, alwaysRequestPermission, maxDownloadConnections, " +
						(useTempSettings ? "desiredVideoFormats" : "audioCodecsToDL") + ", " +
                        "pauseNotifications";

            }

            /**
             * Dropping first means calling this on an existing database discards its rows.
             */
            public void createDownloadRemovedTable(SQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS downloadRemoved");
                db.execSQL("CREATE TABLE downloadRemoved (_id INTEGER PRIMARY KEY AUTOINCREMENT, assetId TEXT, uuid TEXT);");
            }

            public void createDownloadEndTable(SQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS downloadEnd");
                db.execSQL("CREATE TABLE downloadEnd (_id INTEGER PRIMARY KEY AUTOINCREMENT, assetId TEXT, uuid TEXT, reason TEXT);");
            }

            /**
             * Reads configuration rows from the registry and builds one settings row (v) and, when
             * enough identity data is present, one backplane row (bv). Values missing from the
             * registry get defaults. Any exception after the query starts stops the whole
             * migration, is logged, and is not rethrown.
             */
            public void migrateRegistryToSettings(SQLiteDatabase db)
            {
                // create settings table
                createSettingsTable(db);
                // Both tables are dropped and recreated with their current columns before any rows
                // are copied.
                createBackplaneTable(db);

                // The registry names requested. Each returned row is then matched against them
                // without regard to letter case.
                String[] sStrings = { "client_configuration_socket_to",
                        "client_configuration_segment_rate",
                        "default_configuration_segment_rate",
                        "client_configuration_conn_to",
                        "client_configuration_headers",
                        "destination_path",
                        "max_storage",
                        "headroom",
                        "cell_data_quota",
                        "battery_threshold",
                        "headroom_override",
                        "max_storage_override",
                        "cell_data_quota_override",
                        "battery_threshold_override",
                        "destination_path_override",
                        "cell_quota_start_date",
                        "throttle_download",
                        "backplaneMdd",
                        "backplaneMoff",
                        "backplaneEap",
                        "backplaneEad",
                        "download_enabled",
                        "backplaneUsedMdd",
                        "backplaneDevice",
                        "backplaneExternalDevice",
                        "backplaneUser",
                        "backplaneNickname",
                        "propertyRegId",
                        "registration_status",
                        "last_authentication",
                        "publicKey",
                        "privateKey",
                        "backplaneUrl",
                        "disabled",
                        "propertyAppVersion",
                        "propertySenderId",
                        "sdkfeatureflags",
                };

                Cursor c = null;
                ContentValues v = new ContentValues();      //Database Settings content values
                ContentValues bv = new ContentValues();     //Database Backplane content values
                try
                {
                    // The values in sStrings are bound to the name=? placeholders in order.
                    c = db.query("registry", new String[]{"name", "value"},
                            "name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=?",
                            sStrings, null, null, null);

                    if (c != null)
                    {
                        // The loop stops at isAfterLast, so an empty result skips straight to the
                        // defaults.
                        c.moveToFirst();
                        while (!c.isAfterLast())
                        {
                            // Each key has its own try, so a bad value affects only that key. For
                            // example, "abc" for the socket timeout throws NumberFormatException,
                            // which is logged, and the key is left for the default.
                            if (c.getString(0).equalsIgnoreCase("client_configuration_socket_to"))
                            {
                                try
                                {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("CLIENT_CONFIGURED_SOCKET_TIMEOUT: " + c.getString(1));
                                    }
                                    v.put("httpSocketTimeout", Integer.parseInt(c.getString(1)));
                                }
                                catch (Exception e)
                                {
                                    Log.error("CLIENT_CONFIGURED_SOCKET_TIMEOUT");
                                }
                            }
                            else if (c.getString(0).equalsIgnoreCase("client_configuration_segment_rate"))
                            {
                                try
                                {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("CLIENT_CONFIGURED_SEGMENT_RATE: " + c.getString(1));
                                    }
                                    v.put("progressUpdateSegment", Integer.parseInt(c.getString(1)));
                                }
                                catch (Exception e)
                                {
                                    Log.error("CLIENT_CONFIGURED_SEGMENT_RATE");
                                }
                            }
                            else if (!v.containsKey("progressUpdateSegment") && c.getString(0).equalsIgnoreCase("default_configuration_segment_rate"))
                            {
                                try
                                {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("DEFAULT_CONFIGURED_SEGMENT_RATE: " + c.getString(1));
                                    }
                                    // The default segment rate is used only when the client rate
                                    // has not been stored yet, while the client rate always
                                    // overwrites. The client value therefore wins whatever order
                                    // the rows come in.
                                    v.put("progressUpdateSegment", Integer.parseInt(c.getString(1)));
                                }
                                catch (Exception e)
                                {
                                    Log.error("DEFAULT_CONFIGURED_SEGMENT_RATE");
                                }
                            }
                            else if (c.getString(0).equalsIgnoreCase("client_configuration_conn_to"))
                            {
                                try
                                {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("CLIENT_CONFIGURED_CONNECTION_TIMEOUT: " + c.getString(1));
                                    }
                                    v.put("httpConnTimeout", Integer.parseInt(c.getString(1)));
                                }
                                catch (Exception e)
                                {
                                    Log.error("CLIENT_CONFIGURED_CONNECTION_TIMEOUT");
                                }
                            }
                            else if (c.getString(0).equalsIgnoreCase("client_configuration_headers"))
                            {
                                try
                                {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("CLIENT_CONFIGURED_HEADERS: " + c.getString(1));
                                    }
                                    v.put("httpHeaders", c.getString(1));
                                }
                                catch (Exception e)
                                {
                                    Log.error("CLIENT_CONFIGURED_HEADERS");
                                }
                            }
                            else if (!v.containsKey("destinationPath") && c.getString(0).equalsIgnoreCase("destination_path"))
                            {
                                try
                                {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("EXTRA_DESTINATION_PATH: " + c.getString(1));
                                    }
                                    // The base path is taken only when no path is stored yet, and
                                    // the override always overwrites. With rows "/a" (base) then
                                    // "/b" (override) the result is "/b"; in the reverse order,
                                    // "/b" is stored first and "/a" is skipped.
                                    v.put("destinationPath", c.getString(1));
                                }
                                catch (Exception e)
                                {
                                    Log.error("EXTRA_DESTINATION_PATH");
                                }
                            }
                            else if (c.getString(0).equalsIgnoreCase("destination_path_override"))
                            {
                                try
                                {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("EXTRA_OVERRIDDEN_DESTINATION_PATH: " + c.getString(1));
                                    }
                                    v.put("destinationPath", c.getString(1));
                                }
                                catch (Exception e)
                                {
                                    Log.error("EXTRA_OVERRIDDEN_DESTINATION_PATH");
                                }
                            }
                            else if (!v.containsKey("maxStorage") && c.getString(0).equalsIgnoreCase("max_storage"))
                            {
                                try {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("EXTRA_MAX_STORAGE: " + c.getString(1));
                                    }
                                    // Converted by CommonUtil.bytesToMb. This base value is stored
                                    // without the long cast that the override branch and the
                                    // headroom and cell quota branches apply.
                                    v.put("maxStorage", CommonUtil.bytesToMb(Double.parseDouble(c.getString(1))));
                                }
                                catch (Exception e)
                                {
                                    Log.error("EXTRA_MAX_STORAGE");
                                }
                            }
                            else if (c.getString(0).equalsIgnoreCase("max_storage_override"))
                            {
                                try {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("EXTRA_OVERRIDDEN_MAX_STORAGE: " + c.getString(1));
                                    }

                                    v.put("maxStorage", (long) CommonUtil.bytesToMb(Double.parseDouble(c.getString(1))));
                                }
                                catch (Exception e)
                                {
                                    Log.error("EXTRA_OVERRIDDEN_MAX_STORAGE");
                                }
                            }
                            else if (!v.containsKey("headroom") && c.getString(0).equalsIgnoreCase("headroom"))
                            {
                                try {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("EXTRA_HEADROOM: " + c.getString(1));
                                    }

                                    v.put("headroom", (long) CommonUtil.bytesToMb(Double.parseDouble(c.getString(1))));
                                }
                                catch (Exception e)
                                {
                                    Log.error("EXTRA_HEADROOM");
                                }
                            }
                            else if (c.getString(0).equalsIgnoreCase("headroom_override"))
                            {
                                try {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("EXTRA_OVERRIDDEN_HEADROOM: " + c.getString(1));
                                    }

                                    v.put("headroom", (long) CommonUtil.bytesToMb(Double.parseDouble(c.getString(1))));
                                }
                                catch (Exception e)
                                {
                                    Log.error("EXTRA_OVERRIDDEN_HEADROOM");
                                }
                            }
                            else if (!v.containsKey("cellQuota") && c.getString(0).equalsIgnoreCase("cell_data_quota"))
                            {
                                try {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("EXTRA_CELL_QUOTA: " + c.getString(1));
                                    }

                                    v.put("cellQuota", (long) CommonUtil.bytesToMb(Double.parseDouble(c.getString(1))));
                                }
                                catch (Exception e)
                                {
                                    Log.error("EXTRA_CELL_QUOTA");
                                }
                            }
                            else if (c.getString(0).equalsIgnoreCase("cell_data_quota_override"))
                            {
                                try {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("EXTRA_OVERRIDDEN_CELL_QUOTA: " + c.getString(1));
                                    }

                                    v.put("cellQuota", (long) CommonUtil.bytesToMb(Double.parseDouble(c.getString(1))));
                                }
                                catch (Exception e)
                                {
                                    Log.error("EXTRA_OVERRIDDEN_CELL_QUOTA");
                                }
                            }
                            else if (!v.containsKey("batteryThreshold") && c.getString(0).equalsIgnoreCase("battery_threshold"))
                            {
                                try {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("EXTRA_BATTERY_THRESHOLD: " + c.getString(1));
                                    }

                                    // The stored fraction is multiplied by 100 and truncated to an
                                    // int; "0.5" becomes 50.
                                    v.put("batteryThreshold", (int) (Double.parseDouble(c.getString(1)) * 100));
                                }
                                catch (Exception e)
                                {
                                    Log.error("EXTRA_BATTERY_THRESHOLD");
                                }
                            }
                            else if (c.getString(0).equalsIgnoreCase("battery_threshold_override"))
                            {
                                try {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("EXTRA_OVERRIDDEN_BATTERY_THRESHOLD: " + c.getString(1));
                                    }

                                    v.put("batteryThreshold", (int) (Double.parseDouble(c.getString(1)) * 100));
                                }
                                catch (Exception e)
                                {
                                    Log.error("EXTRA_OVERRIDDEN_BATTERY_THRESHOLD");
                                }
                            }
                            else if (c.getString(0).equalsIgnoreCase("cell_quota_start_date"))
                            {
                                try
                                {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("CELL_QUOTA_START: " + c.getString(1));
                                    }
                                    // Stored as the parsed long; when the row is absent, the
                                    // default after the loop uses the current time in seconds.
                                    v.put("cellQuotaStart", Long.parseLong(c.getString(1)));
                                }
                                catch (Exception e)
                                {
                                    Log.error("CELL_QUOTA_START");
                                }
                            }
                            else if (c.getString(0).equalsIgnoreCase("throttle_download"))
                            {
                                try
                                {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("THROTTLE_DOWNLOAD: " + c.getString(1));
                                    }
                                    v.put("throttleDownload", Integer.parseInt(c.getString(1)));
                                }
                                catch (Exception e)
                                {
                                    Log.error("THROTTLE_DOWNLOAD");
                                }
                            }
                            else if (c.getString(0).equalsIgnoreCase("backplaneMdd"))
                            {
                                try {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("MDD: " + c.getString(1));
                                    }
                                    bv.put("backplaneMdd", Long.parseLong(c.getString(1)));
                                }
                                catch (Exception e)
                                {
                                    Log.error("MDD");
                                }
                            }
                            else if (c.getString(0).equalsIgnoreCase("backplaneMoff"))
                            {
                                try {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("MOFF: " + c.getString(1));
                                    }
                                    bv.put("backplaneMoff", Long.parseLong(c.getString(1)));
                                }
                                catch (Exception e)
                                {
                                    Log.error("MOFF");
                                }
                            }
                            else if (c.getString(0).equalsIgnoreCase("backplaneEap"))
                            {
                                try {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("EAP: " + c.getString(1));
                                    }
                                    bv.put("backplaneEap", Long.parseLong(c.getString(1)));
                                }
                                catch (Exception e)
                                {
                                    Log.error("EAP");
                                }
                            }
                            else if (c.getString(0).equalsIgnoreCase("backplaneEad"))
                            {
                                try {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("EAD: " + c.getString(1));
                                    }
                                    bv.put("backplaneEad", Long.parseLong(c.getString(1)));
                                }
                                catch (Exception e)
                                {
                                    Log.error("EAD");
                                }
                            }
                            else if (c.getString(0).equalsIgnoreCase("download_enabled"))
                            {
                                try {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("DEVICE_IS_DOWNLOAD_ENABLED: " + c.getString(1));
                                    }
                                    // Only the integer 1 becomes true. Any other integer becomes
                                    // false, and text that does not parse is logged and left for
                                    // the default.
                                    bv.put("download_enabled", Integer.parseInt(c.getString(1)) == 1);
                                }
                                catch (Exception e)
                                {
                                    Log.error("DEVICE_IS_DOWNLOAD_ENABLED");
                                }
                            }
                            else if (c.getString(0).equalsIgnoreCase("backplaneUsedMdd"))
                            {
                                try {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("USED_DOWNLOAD_ENABLED_DEVICE_QUOTA: " + c.getString(1));
                                    }
                                    bv.put("backplaneUsedMdd", Integer.parseInt(c.getString(1)));
                                }
                                catch (Exception e)
                                {
                                    Log.error("USED_DOWNLOAD_ENABLED_DEVICE_QUOTA");
                                }
                            }
                            else if (c.getString(0).equalsIgnoreCase("backplaneDevice"))
                            {
                                try {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("DEVICE_ID: " + c.getString(1));
                                    }
                                    bv.put("backplaneDevice", c.getString(1));
                                }
                                catch (Exception e)
                                {
                                    Log.error("DEVICE_ID");
                                }
                            }
                            else if (c.getString(0).equalsIgnoreCase("backplaneExternalDevice"))
                            {
                                try {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("DEVICE_ID_EXTERNAL: " + c.getString(1));
                                    }
                                    bv.put("backplaneExternalDevice", c.getString(1));
                                }
                                catch (Exception e)
                                {
                                    Log.error("DEVICE_ID_EXTERNAL");
                                }
                            }
                            else if (c.getString(0).equalsIgnoreCase("backplaneUser"))
                            {
                                try
                                {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("DEVICE_USER_ID: " + c.getString(1));
                                    }
                                    bv.put("backplaneUser", c.getString(1));
                                }
                                catch (Exception e)
                                {
                                    Log.error("DEVICE_USER_ID");
                                }
                            }
                            else if (c.getString(0).equalsIgnoreCase("propertyRegId"))
                            {
                                try
                                {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("DEVICE_NOTIFICATION_TOKEN: " + c.getString(1));
                                    }
                                    bv.put("propertyRegId", c.getString(1));
                                }
                                catch (Exception e)
                                {
                                    Log.error("DEVICE_NOTIFICATION_TOKEN");
                                }
                            }
                            else if (c.getString(0).equalsIgnoreCase("backplaneNickname"))
                            {
                                try
                                {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("DEVICE_NICKAME: " + c.getString(1));
                                    }
                                    bv.put("backplaneNickname", c.getString(1));
                                }
                                catch (Exception e)
                                {
                                    Log.error("DEVICE_NICKAME");
                                }
                            }
                            else if (c.getString(0).equalsIgnoreCase("registration_status"))
                            {
                                try {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("AUTHENTICATION_STATUS: " + c.getString(1));
                                    }
                                    bv.put("registration_status", Integer.parseInt(c.getString(1)));
                                }
                                catch (Exception e)
                                {
                                    Log.error("AUTHENTICATION_STATUS");
                                }
                            }
                            else if (c.getString(0).equalsIgnoreCase("last_authentication"))
                            {
                                try
                                {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("LAST_AUTHENTICATION: " + c.getString(1));
                                    }
                                    bv.put("last_authentication", Long.parseLong(c.getString(1)));
                                }
                                catch (Exception e)
                                {
                                    Log.error("LAST_AUTHENTICATION");
                                }
                            }
                            else if (c.getString(0).equalsIgnoreCase("publicKey"))
                            {
                                try {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("PUBLIC_KEY: " + c.getString(1));
                                    }
                                    bv.put("publicKey", c.getString(1));
                                }
                                catch (Exception e)
                                {
                                    Log.error("PUBLIC_KEY");
                                }
                            }
                            else if (c.getString(0).equalsIgnoreCase("privateKey"))
                            {
                                try {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        // The private key itself is never written to the debug
                                        // log.
                                        Log.debug("PRIVATE_KEY: <hidden>");
                                    }
                                    bv.put("privateKey", c.getString(1));
                                }
                                catch (Exception e)
                                {
                                    Log.error("PRIVATE_KEY");
                                }
                            }
                            else if (c.getString(0).equalsIgnoreCase("backplaneUrl"))
                            {
                                try {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("BASE_URL: " + c.getString(1));
                                    }
                                    bv.put("backplaneUrl", c.getString(1));
                                }
                                catch (Exception e)
                                {
                                    Log.error("BASE_URL");
                                }
                            }
                            else if (c.getString(0).equalsIgnoreCase("sdkfeatureflags"))
                            {
                                try {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("SDK_FEATURE_FLAGS to BACKPLANE_DISABLED: " + c.getString(1));
                                    }
                                    int features = Integer.parseInt(c.getString(1));
                                    // Only the lowest bit counts: 5 gives disabled true and 4
                                    // gives false. A registry row named "disabled" is requested,
                                    // but no branch reads it, so the column is set only from these
                                    // flags or from the default.
                                    boolean disabled = (features & 0x00000001) == 1;
                                    bv.put("disabled", disabled);
                                }
                                catch (Exception e)
                                {
                                    Log.error("SDK_FEATURE_FLAGS to BACKPLANE_DISABLED");
                                }
                            }
                            else if (c.getString(0).equalsIgnoreCase("propertyAppVersion"))
                            {
                                try {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("APPLICATION_VERSION: " + c.getString(1));
                                    }
                                    bv.put("propertyAppVersion", Integer.parseInt(c.getString(1)));
                                }
                                catch (Exception e)
                                {
                                    Log.error("APPLICATION_VERSION");
                                }
                            }
                            else if (c.getString(0).equalsIgnoreCase("propertySenderId"))
                            {
                                try
                                {
                                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        Log.debug("GCM_SENDER_ID: " + c.getString(1));
                                    }
                                    bv.put("propertySenderId", c.getString(1));
                                }
                                catch (Exception e)
                                {
                                    Log.error("GCM_SENDER_ID");
                                }
                            }

                            // Advances after every row, including rows that matched no branch.
                            c.moveToNext();
                        }
                    }

                    // final setup
                    if (!v.containsKey("cellQuotaStart"))
                    {
                        if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        {
                            Log.debug("CELL_QUOTA_START: setting default");
                        }
                        // Current time in seconds since the epoch.
                        v.put("cellQuotaStart", System.currentTimeMillis() / 1000);
                    }

                    if (!v.containsKey("maxStorage"))
                    {
                        if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        {
                            Log.debug("MAX_STORAGE: setting default");
                        }
                        // The defaults below fill only keys that no registry row supplied, so
                        // registry values are never replaced.
                        v.put("maxStorage", 100L);
                    }

                    if (!v.containsKey("batteryThreshold"))
                    {
                        if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        {
                            Log.debug("BATTERY_THRESHOLD: setting default");
                        }
                        v.put("batteryThreshold", 100);
                    }

                    if (!v.containsKey("cellQuota"))
                    {
                        if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        {
                            Log.debug("CELL_DATA_QUOTA: setting default");
                        }
                        v.put("cellQuota", 0L);
                    }

                    if (!v.containsKey("destinationPath"))
                    {
                        if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        {
                            Log.debug("DESTINATION_PATH: setting default");
                        }
                        v.put("destinationPath", "/");
                    }

                    if (!v.containsKey("headroom"))
                    {
                        if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        {
                            Log.debug("HEADROOM: setting default");
                        }
                        v.put("headroom", 100L);
                    }

                    if (!v.containsKey("progressUpdateSegment"))
                    {
                        if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        {
                            Log.debug("PROGRESS_UPDATE_SEGMENT: setting default");
                        }
                        v.put("progressUpdateSegment", 10);
                    }

                    if (!v.containsKey("progressUpdateTime"))
                    {
                        if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        {
                            Log.debug("PROGRESS_UPDATE_TIME: setting default");
                        }
                        v.put("progressUpdateTime", 3000L);
                    }

                    if (!v.containsKey("progressUpdatePercent"))
                    {
                        if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        {
                            Log.debug("PROGRESS_UPDATE_PERCENT: setting default");
                        }
                        v.put("progressUpdatePercent", 1);
                    }

                    if (!v.containsKey("httpSocketTimeout"))
                    {
                        if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        {
                            Log.debug("HTTP_SOCKET_TIMEOUT: setting default");
                        }
                        v.put("httpSocketTimeout", 30000);
                    }

                    if (!v.containsKey("httpConnTimeout"))
                    {
                        if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        {
                            Log.debug("HTTP_CONNECTION_TIMEOUT: setting default");
                        }
                        v.put("httpConnTimeout", 60000);
                    }

                    if (!v.containsKey("subsCanDelete"))
                    {
                        if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        {
                            Log.debug("SUBSCRIPTIONS_CAN_AUTO_DELETE: setting default");
                        }
                        v.put("subsCanDelete", 1);
                    }

                    if (!v.containsKey("subsMaxEpisodes"))
                    {
                        if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        {
                            Log.debug("SUBSCRIPTIONS_MAX_EPISODES: setting default");
                        }
                        // Integer.MAX_VALUE here is the default used when no episode limit was
                        // stored in the registry.
                        v.put("subsMaxEpisodes", Integer.MAX_VALUE);
                    }

                    if (!v.containsKey("subsMaxBitrate"))
                    {
                        if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        {
                            Log.debug("SUBSCRIPTIONS_MAX_BITRATE: setting default");
                        }
                        v.put("subsMaxBitrate", -1);
                    }

                    if (!v.containsKey("throttleDownload"))
                    {
                        if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        {
                            Log.debug("THROTTLE_DOWNLOAD: setting default");
                        }
                        v.put("throttleDownload", 1);
                    }


                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    {
                        Log.debug("Settings migration: " + v);
                    }

                    // httpHeaders is the null-column hack. A failed insert returns -1 and is only
                    // logged, and the backplane migration below still runs.
                    long id = db.insert("settings", "httpHeaders", v);
                    if (id == -1)
                    {
                        Log.error("Problem inserting while migrating registry to settings");
                    }

                    // A backplane row is written only when both keys, the user and the device are
                    // all present. Otherwise no backplane row exists, and generateInitialLicense
                    // later finds no keys and stops.
                    if (bv.containsKey("publicKey") &&
                            bv.containsKey("privateKey") &&
                            bv.containsKey("backplaneUser") &&
                            bv.containsKey("backplaneDevice"))
                    {

                        // When no nickname row exists, the device id is used as the nickname.
                        String deviceNickname = bv.getAsString("backplaneDevice");
                        if (!bv.containsKey("backplaneMdd"))
                        {
                            // The defaults below fill only backplane keys that were not read from
                            // the registry.
                            bv.put("backplaneMdd", 0);
                        }

                        if (!bv.containsKey("backplaneMoff"))
                        {
                            bv.put("backplaneMoff", 0L);
                        }

                        if (!bv.containsKey("backplaneEap"))
                        {
                            bv.put("backplaneEap", Long.MAX_VALUE);
                        }

                        if (!bv.containsKey("backplaneEad"))
                        {
                            bv.put("backplaneEad", Long.MAX_VALUE);
                        }

                        if (!bv.containsKey("download_enabled"))
                        {
                            bv.put("download_enabled", 0);
                        }

                        if (!bv.containsKey("backplaneUsedMdd"))
                        {
                            bv.put("backplaneUsedMdd", 0);
                        }

                        if (!bv.containsKey("backplaneNickname"))
                        {
                            bv.put("backplaneNickname", deviceNickname);
                        }

                        if (!bv.containsKey("backplaneExternalDevice"))
                        {
                            // putNull adds the column with an explicit SQL NULL so that it is part
                            // of the insert.
                            bv.putNull("backplaneExternalDevice");
                        }

                        if (!bv.containsKey("propertyRegId"))
                        {
                            bv.putNull("propertyRegId");
                        }

                        if (!bv.containsKey("registration_status"))
                        {
                            bv.put("registration_status", 0);
                        }

                        if (!bv.containsKey("last_authentication"))
                        {
                            // -1 stands in for "no authentication recorded" as far as this
                            // migration is concerned; the real value comes from
                            // last_authentication when present.
                            bv.put("last_authentication", -1L);
                        }

                        if (!bv.containsKey("backplaneUrl"))
                        {
                            bv.putNull("backplaneUrl");
                        }

                        if (!bv.containsKey("disabled"))
                        {
                            bv.put("disabled", 0);
                        }

                        if (!bv.containsKey("propertyAppVersion"))
                        {
                            bv.put("propertyAppVersion", -1);
                        }

                        if (!bv.containsKey("propertySenderId"))
                        {
                            bv.putNull("propertySenderId");
                        }

                        // propertyRegId is the null-column hack for this insert; failure is logged
                        // only.
                        id = db.insert("backplane", "propertyRegId", bv);
                        if (id == -1)
                        {
                            Log.error("Problem inserting while migrating registry to backplane");
                        }
                    }
                    else
                    {
                        Log.warn("Not migrating backplane");
                    }
                }
                catch (Exception e)
                {
                    // Catches failures from the query, the loop and the inserts together, so a
                    // failure part-way leaves the later rows unwritten.
                    Log.error("Problem migrating registry", e);
                }
                finally
                {
                    // Closed here whether the migration succeeded or failed.
                    if (c != null)
                    {
                        c.close();
                    }
                }
            }

            /**
             * Signs a starter licence with the first backplane row's keys and stores the key and
             * signature on that row. It returns without writing anything when either key is
             * missing or empty.
             */
            public void generateInitialLicense(SQLiteDatabase db)
            {
                Cursor c = null;
                int id = -1;
                String pk, sk;
                pk = sk = null;
                try
                {
                    c = db.query("backplane", new String[] { "_id", "publicKey", "privateKey" }, null, null, null, null, null);
                    // Only the first row is read. With no row, id stays -1 and both keys stay
                    // null, which the empty check below catches.
                    if (c != null && c.moveToFirst())
                    {
                        id = c.getInt(c.getColumnIndex("_id"));
                        pk = c.getString(c.getColumnIndex("publicKey"));
                        sk = c.getString(c.getColumnIndex("privateKey"));
                    }
                }
                finally
                {
                    if (c != null && !c.isClosed())
                    {
                        c.close();
                    }
                }

                if (TextUtils.isEmpty(sk) || TextUtils.isEmpty(pk))
                {
                    Log.warn("Cannot generate intial license");
                    return;
                }
                // The licence body is fixed JSON with zero limits. It is Base64-encoded with
                // NO_WRAP so that no line breaks enter the stored value or the signed text.
                String lk = "{\"max_sdk\":\"0.0\",\"expire_date\":0,\"expire_days\":0}";
                String b64Key = Base64.encodeToString(lk.getBytes(), Base64.NO_WRAP);
                // The signed text is the Base64 licence followed by the public key. That text is
                // Base64-encoded again and signed with the private key through
                // CommonUtil.signHmacSha256.
                String common = b64Key + pk;
                try
                {
                    String sig = CommonUtil.signHmacSha256(sk, Base64.encodeToString(common.getBytes(), Base64.NO_WRAP));
                    ContentValues v = new ContentValues();
                    v.put("licenseKey", b64Key);
                    v.put("licenseSig", sig);

                    // The update is matched by the row id read above.
                    int count = db.update("backplane", v, "_id=" + id, null);

                    // Anything other than exactly one updated row is reported as a failure to
                    // store the licence.
                    if (count != 1)
                    {
                        Log.warn("Problem updating license - not generated");
                    }
                }
                catch (Exception e)
                {
                    Log.warn("Caught " + e.getClass().getSimpleName() + " cannot generate intial license");
                }
            }

            /**
             * Debug aid: logs the registry as tab-separated rows, with column names first. Empty
             * or null values print as "null". It returns at once when debug logging is off and
             * logs instead of throwing on any failure.
             */
            public void dumpRegistry(SQLiteDatabase db)
            {
                // Checking the level first avoids running the query at all when nothing would be
                // logged.
                if (!Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    return;
                }

                Cursor remapCursor = null;
                try
                {
                    Log.debug("REGISTRY dump");
                    remapCursor = db.query("registry", null, null, null, null, null, null);

                    if (remapCursor != null)
                    {
                        StringBuilder columns = new StringBuilder();
                        for (String column : remapCursor.getColumnNames())
                        {
                            columns.append(column);
                            columns.append("\t");
                        }
                        Log.debug(columns.toString());

                        while (remapCursor.moveToNext())
                        {
                            StringBuilder row = new StringBuilder();
                            for (int i = 0; i < remapCursor.getColumnCount(); i++)
                            {
                                String string = remapCursor.getString(i);
                                if (TextUtils.isEmpty(string))
                                {
                                    string = "null";
                                }
                                row.append(string);
                                row.append("\t");
                            }
                            Log.debug(row.toString());
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.error ("problem dumping registry.");
                    return;
                }
                finally
                {
                    if (remapCursor != null && !remapCursor.isClosed())
                    {
                        remapCursor.close();
                    }
                }
            }

            /**
             * A plain CREATE, so the table must be absent; the new-database path drops it first.
             * The ids row is written right after, so a freshly created registry starts with one
             * unless that insert fails.
             */
            public void createRegistryTable(SQLiteDatabase db)
            {
                // name is UNIQUE, which is what makes a second ids insert fail and lets the seed
                // and salt lookups expect at most one row per name.
                db.execSQL("CREATE TABLE registry (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, value TEXT );");
                insertIds(db);
            }

            /**
             * Drops first, so any existing queue rows are lost. The new table already has
             * itemState, pendingDate, playbackDate and expired, which the column checks in the
             * step from 62 to 63 depend on.
             */
            public void createAssetQueueTable(SQLiteDatabase db){
                db.execSQL("DROP TABLE IF EXISTS assetQueue");
                db.execSQL("CREATE TABLE assetQueue (_id INTEGER PRIMARY KEY AUTOINCREMENT, queueName TEXT, assetId TEXT, assetIndex INTEGER, complete INTEGER DEFAULT 0, pending BOOLEAN DEFAULT 0, deleted BOOLEAN DEFAULT 0, expired BOOLEAN DEFAULT 0, itemState INTEGER DEFAULT 0, pendingDate INTEGER DEFAULT 0, playbackDate INTEGER DEFAULT 0);");
                // Unique over queueName and assetId, so the same asset can appear only once in a
                // given queue.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS Playlist_playlist_name_idx ON assetQueue(queueName,assetId)");
            }

            /**
             * A plain CREATE with every current event column, including user_id, assetUuid,
             * appState and eventUuid.
             */
            public void createEventTable(SQLiteDatabase db)
            {
                db.execSQL("CREATE TABLE event (_id INTEGER PRIMARY KEY AUTOINCREMENT, timeStamp INTEGER DEFAULT 0, eventName TEXT, assetId TEXT, stringData TEXT, numericData INTEGER, hasNumericData INTEGER, bearer TEXT, provider TEXT, user_id TEXT, custom INTEGER, assetUuid TEXT, appState TEXT, eventUuid TEXT);");
            }

            /**
             * Creates feed with its current columns. A plain CREATE, so the table must be absent.
             */
            public void createFeedTable(SQLiteDatabase db)
            {
                db.execSQL("CREATE TABLE feed (_id INTEGER PRIMARY KEY AUTOINCREMENT, feedUuid TEXT, feedType TEXT, creationTime INTEGER DEFAULT 0, udpateTime INTEGER DEFAULT 0, deleteItemsAfter INTEGER DEFAULT 1, downloadSequentially INTEGER DEFAULT 1, bitRate INTEGER DEFAULT -1, deleteItems INTEGER DEFAULT -1, maxItems INTEGER DEFAULT -1,pendingItems INTEGER DEFAULT 0);");
            }

            /**
             * A plain CREATE; callers drop or rename the old file table first.
             */
            public void createFileTable(SQLiteDatabase db)
            {
                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    Log.debug("Creating file table");
                }

                db.execSQL("CREATE TABLE file (" + fileColumnDefinitions() + ");");
            }

            /**
             * Creates fragment with every current column, segIndx included. Callers drop the old
             * table first.
             */
            public final void createFragmentTable(SQLiteDatabase db)
            {
                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    Log.debug("Creating fragment table");
                }
                db.execSQL("CREATE TABLE fragment (_id INTEGER PRIMARY KEY AUTOINCREMENT, parentUuid TEXT, assetUrl TEXT, expectedSize INTEGER, currentSize INTEGER, filePath TEXT, errorType INTEGER, creationTime INTEGER, modifyTime INTEGER, completeTime INTEGER, duration INTEGER DEFAULT 0, enc_fragment BOOLEAN DEFAULT 0, enc_method TEXT, enc_data TEXT, httpStatusCode INTEGER DEFAULT 0, customHeaders TEXT, pending BOOLEAN DEFAULT 1, contentLength INTEGER DEFAULT -1, isRaw BOOLEAN DEFAULT 0, rawTag TEXT, rawData TEXT, fileType INTEGER DEFAULT 0,mimeType TEXT, fileSubtype TEXT, rawAttribs TEXT, rawId INTEGER DEFAULT 0, rawParent INTEGER DEFAULT 0, lastPercentContribution INTEGER Default 0, containsAd INTEGER DEFAULT 0, fastplay INTEGER DEFAULT 0, fpBitRate INTEGER DEFAULT 0, segIndx INTEGER DEFAULT 0 );");
            }

            /**
             * Dropping first means asset_keys rows are lost whenever this runs, including in the
             * step from 34 to 35.
             */
            public void createAssetKeysTable(SQLiteDatabase db){
                db.execSQL("DROP TABLE IF EXISTS asset_keys");
                db.execSQL("CREATE TABLE asset_keys (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, key TEXT,cache_id TEXT )");
            }

            /**
             * Drops and recreates, so existing assetViewed rows are lost.
             */
            public void createAssetViewedTable(SQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS assetViewed");
                db.execSQL("CREATE TABLE assetViewed (_id INTEGER PRIMARY KEY AUTOINCREMENT, assetId TEXT, uuid TEXT);");
            }

            /**
             * The backplane table in its current layout, with every column that later steps add by
             * ALTER already present.
             */
            public void createBackplaneTable(SQLiteDatabase db)
            {
                // drop existing definition
                db.execSQL("DROP TABLE IF EXISTS backplane");

                // create new table
                db.execSQL("CREATE TABLE backplane (_id INTEGER PRIMARY KEY AUTOINCREMENT, backplaneMdd INTEGER, backplaneMoff INTEGER, backplaneEap INTEGER, backplaneEad INTEGER, backplaneUsedMdd INTEGER, download_enabled BOOLEAN DEFAULT 0, backplaneDevice TEXT, backplaneExternalDevice TEXT, backplaneUser TEXT, backplaneNickname TEXT, propertyRegId TEXT, registration_status INTEGER, last_authentication INTEGER, publicKey TEXT, privateKey TEXT, backplaneUrl TEXT, propertySenderId TEXT, disabled BOOLEAN DEFAULT 0, propertyAppVersion INTEGER DEFAULT -1, backplaneMpd INTEGER DEFAULT 100, backplaneMda INTEGER DEFAULT 9223372036854775807, backplaneMad INTEGER DEFAULT 9223372036854775807, startup_time INTEGER DEFAULT 0, requirePermisionOnQueued BOOLEAN DEFAULT 0, licenseKey TEXT, licenseSig TEXT, backplaneMca INTEGER DEFAULT 9223372036854775807, appLaunchFrequency INTEGER DEFAULT 14, appLaunchCount INTEGER DEFAULT 0, appLaunchLastTimestamp INTEGER DEFAULT 0 );");
            }

            /**
             * The settings table in its current layout, including audioCodecsToDL, externalLock,
             * fastplayCount and drmFailAsset.
             */
            public void createSettingsTable(SQLiteDatabase db)
            {
                // drop existing definition
                db.execSQL("DROP TABLE IF EXISTS settings");

                // create new table
                db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, batteryThreshold INTEGER, cellQuota INTEGER, cellQuotaStart INTEGER, destinationPath TEXT, httpHeaders TEXT, headroom INTEGER, httpConnTimeout INTEGER, httpSocketTimeout INTEGER, maxStorage INTEGER, progressUpdatePercent INTEGER, progressUpdateSegment INTEGER, progressUpdateTime INTEGER, subsCanDelete BOOLEAN DEFAULT 0, subsMaxBitrate INTEGER, subsMaxEpisodes INTEGER, segsMaxDownloadErrors INTEGER DEFAULT 0, segErrorHttpCode INTEGER DEFAULT 200, throttleDownload INTEGER DEFAULT 1, alwaysRequestPermission INTEGER DEFAULT 0, maxDownloadConnections INTEGER DEFAULT 0, audioCodecsToDL TEXT, pauseNotifications INTEGER DEFAULT 1, autoRenewDrmLicense INTEGER DEFAULT 1,langToDL TEXT,mimeTypeSettings TEXT, qaDRMRefresh INTEGER DEFAULT 0, externalLock INTEGER DEFAULT 0, fastplayCount INTEGER DEFAULT 5, drmFailAsset INTEGER DEFAULT 0 );");
            }

            /**
             * Drops and recreates each ad table, so existing ad data is lost whenever this runs.
             */
            public void createAdTables(SQLiteDatabase db)
            {
                db.execSQL("DROP TABLE IF EXISTS adverts");
                db.execSQL("CREATE TABLE adverts (_id INTEGER PRIMARY KEY AUTOINCREMENT, assetid INTEGER, adid TEXT, seq INTEGER DEFAULT 0, adsystem TEXT, modifyTime INTEGER, refreshTime INTEGER, title TEXT, descript TEXT, error TEXT, url TEXT, timeOffset TEXT, breakType TEXT, breakId TEXT, repeatAfter TEXT, sourceId TEXT, allowMulti BOOLEAN DEFAULT 0, followRedirects BOOLEAN DEFAULT 1, vmapTracking TEXT, startTime INTEGER DEFAULT 0, duration INTEGER  DEFAULT 0, inactive INTEGER DEFAULT 0);");

                // tracking events
                db.execSQL("DROP TABLE IF EXISTS adTracking");
                // type is NOT NULL, so every tracking insert must supply it.
                db.execSQL("CREATE TABLE adTracking (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, name TEXT, videoOffset TEXT, url TEXT, adid TEXT, creativeid TEXT);");

                db.execSQL("DROP TABLE IF EXISTS adslots");
                db.execSQL("CREATE TABLE adslots (_id INTEGER PRIMARY KEY AUTOINCREMENT, adid TEXT, creativeid TEXT, seq INTEGER DEFAULT 0, skip TEXT, mediaid INTEGER, duration TEXT, duration_sec INTEGER DEFAULT 0, mfid INTEGER, delivery TEXT, type TEXT, width INTEGER, height INTEGER, scalable INTEGER);");

                db.execSQL("DROP TABLE IF EXISTS adfiles");
                db.execSQL("CREATE TABLE adfiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, assetUrl TEXT, expectedSize INTEGER DEFAULT -1, contentLength INTEGER DEFAULT -1, currentSize INTEGER, filePath TEXT, errorType INTEGER, creationTime INTEGER, modifyTime INTEGER, completeTime INTEGER, httpStatusCode INTEGER DEFAULT 0, errorCount INTEGER, contentState INTEGER DEFAULT 0, pending BOOLEAN DEFAULT 1, metadata TEXT, mimeType TEXT, clientAuthority TEXT );");

                db.execSQL("DROP TABLE IF EXISTS adResponses");
                db.execSQL("CREATE TABLE adResponses (_id INTEGER PRIMARY KEY AUTOINCREMENT, impType INTEGER, impId INTEGER, senttime INTEGER DEFAULT 0, url TEXT);");
            }

            /** Used during schema upgrades to set the sub content type from the content type */
            public void updateSubContentTypes(SQLiteDatabase db)
            {
                // Only content types 4 and 1 are mapped, each to the same value. Rows with any
                // other content type keep the column default of -1.
                ContentValues values = new ContentValues();
                values.put ("subContentType", 4);
                db.update ("file", values, "contentType=?", new String[] {"4"});

                values = new ContentValues();
                values.put ("subContentType", 1);
                db.update ("file", values, "contentType=?", new String[] {"1"});
            }

            /**
             * IF NOT EXISTS on both the table and its index means calls from the new-database path
             * and from the step from 62 to 63 keep any existing rows.
             */
            public void createPlaylistControlTable(SQLiteDatabase db)
            {
                db.execSQL("CREATE TABLE IF NOT EXISTS playlistControl (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, assetHistory BOOLEAN DEFAULT 0, searchFromBeginning BOOLEAN DEFAULT 0, playbackRequired BOOLEAN DEFAULT 0, pendingCount INTEGER DEFAULT 0, status INTEGER DEFAULT 0);");
                // Unique on name, so each playlist name has at most one control row.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS PlaylistControl_name_idx ON playlistControl(name);");
            }
        }
    }

    /**
     * Key handling for the re-encryption step. The old key is the seed expanded through
     * Sha1Engine; the new key is derived by PBKDF2 from the seed and a random salt. The seed and
     * salt are kept as registry rows under the names used below.
     */
    public static class Crypto
    {
        /**
         * Uppercase digits, so toHex output is uppercase.
         */
        public static final char[] hexArray = "0123456789ABCDEF".toCharArray();

        /**
         * The salt is as long as the largest AES key the runtime accepts, 32, 24 or 16 bytes. It
         * is Base64-encoded without padding; loadOrCreateSalt decodes it with the same flag.
         */
        public static String generateSalt() throws NoSuchAlgorithmException
        {
            // Because deriveKey asks for salt.length * 8 bits, this length also fixes the size of
            // the derived key.
            int keyLength = generateKeyLength();
            byte[] salt = new byte[keyLength];
            SecureRandom random = new SecureRandom();
            random.nextBytes(salt);

            if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                Log.debug ("salt length: " + keyLength);
                Log.debug ("salt Content Hex: " + toHex(salt));
            }

            return Base64.encodeToString(salt, Base64.NO_PADDING);
        }

        /**
         * Delegates to loadOrCreateSalt and returns the decoded bytes.
         */
        public static byte[] getSalt(SQLiteDatabase db)
        {
            return loadOrCreateSalt(db);
        }

        /**
         * Returns the seed text stored under the registry name simpleWidgetLineLength, creating
         * and storing a new one when none exists. Any Throwable is logged, and the value held at
         * that point is returned, which can be null.
         */
        public static String loadOrCreateSeed(SQLiteDatabase db)
        {
            String vs = null;
            Cursor c = null;
            try
            {
                // The name column is UNIQUE, so at most one row can match.
                c = db.query("registry", new String[]{"name", "value"}, "name=?", new String[]{"simpleWidgetLineLength"}, null, null, null);
                if (c != null && c.moveToFirst())
                {
                    vs = c.getString(c.getColumnIndex("value"));
                }
                else
                {
                    Log.error("Could not retrieve seed Generating new");
                    // A new seed is the decimal text of a random UUID's high 64 bits; it can be
                    // negative, for example starting with "-".
                    vs = Long.toString(UUID.randomUUID().getMostSignificantBits());

                    ContentValues cv = new ContentValues();
                    cv.put("name", "simpleWidgetLineLength");
                    cv.put("value", vs);
                    db.insert("registry", null, cv);
                }
            }
            catch (Throwable t)
            {
                Log.error("Failed to retrieve seed" + t.getMessage());
            }
            finally
            {
                if (c != null && !c.isClosed())
                {
                    c.close();
                }
            }

            return vs;
        }

        /**
         * Returns the salt bytes stored under the registry name simpleWidgetTextLength, generating
         * and storing a new salt when none exists.
         */
        public static byte[] loadOrCreateSalt(SQLiteDatabase db)
        {
            String salt = null;
            Cursor c = null;
            try
            {
                c = db.query("registry", new String[]{"name", "value"}, "name=?", new String[]{"simpleWidgetTextLength"}, null, null, null);
                if (c != null && c.moveToFirst())
                {
                    salt = c.getString(c.getColumnIndex("value"));
                }
                else
                {
                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    {
                        Log.debug ("Generating salt");
                    }
                    // Stored as Base64 text without padding.
                    salt = generateSalt();

                    ContentValues cv = new ContentValues();
                    cv.put("name", "simpleWidgetTextLength");
                    cv.put("value", salt);
                    db.insert("registry", null, cv);
                }
            }
            catch (Throwable t)
            {
                Log.error("Failed to retrieve salt: " + t.getMessage());
            }
            finally
            {
                if (c != null && !c.isClosed())
                {
                    c.close();
                }
            }

            // Decoded with the same NO_PADDING flag that generateSalt used to encode it.
            return Base64.decode(salt, Base64.NO_PADDING);
        }

        /**
         * Reads the whole file, decrypts it with the old key, encrypts it with the new key, and
         * overwrites the file. It then reads the file back and decrypts it to compare with the
         * plain data; a mismatch is only logged. Returns the new file length, or 0 when an
         * exception is thrown before the length is read.
         */
        public static long reencryptFile(String vs, File file, byte[] salt)
        {
            BufferedInputStream bis = null;
            FileOutputStream fos = null;
            File store;

            long length = 0L;

            try
            {
                // The buffer is sized from the file length cast to int, and the file is read with
                // a single read call.
                int len = (int) file.length();
                byte[] buffer = new byte[len];

                bis = new BufferedInputStream(new FileInputStream(file));
                int readLen = bis.read(buffer);
                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    Log.debug("read " + readLen + " from file of " + len);
                }

                // A short read is only logged; the partly filled buffer still goes on to
                // decryption.
                if (len != readLen)
                {
                    Log.error ("did not read file fully");
                }

                try
                {
                    bis.close();
                }
                catch (Exception e)
                {
                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    {
                        Log.debug ("caught exception closing bis after reading of file");
                    }
                }

                // Setting it to null stops the finally block from closing this stream a second
                // time.
                bis = null;

                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    Log.debug ("For File: " + file.getName());
                }

                // Both conversions happen before the file is opened for writing. Opening a
                // FileOutputStream truncates the file, so a failure up to this point leaves the
                // file unchanged.
                byte[] decrypted = decryptInsecure(vs, buffer);
                byte[] encrypted = encrypt(vs, decrypted, salt);
                fos = new FileOutputStream(file);
                fos.write(encrypted);
                fos.flush();

                try
                {
                    fos.close();
                    fos = null;
                }
                catch (Exception e)
                {
                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    {
                        Log.debug ("caught exception closing fos after writing of file");
                    }
                }


                // Because length is set here, an exception in the read-back check below is logged,
                // but the method still returns this length.
                length = file.length();
                store = new File(file.getAbsolutePath());


                // Reads the file back from disk through a new File object for the same absolute
                // path.
                bis = new BufferedInputStream(new FileInputStream(store));
                len = (int) store.length();
                buffer = new byte[len];
                    
                if (len != bis.read(buffer))
                {
                    Log.error("did not read file fully 2");
                }
                
                
                try
                {
                    bis.close();
                }
                catch (Exception e)
                {
                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    {
                        Log.debug ("caught exception closing bis after reading of file");
                    }
                }

                // Uses the same seed and salt as the encryption; the result is compared in hex
                // with the plaintext decrypted above.
                byte[] decFile = decrypt(vs, buffer, salt);

                String original = toHex(decrypted);
                String current = toHex(decFile);

                if (!original.equals(current))
                {
                    Log.error("re-encrypt results in different data");
                }
                
                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    Log.debug("reencrypted file is: " + length);
                }
            }
            catch (Exception ex)
            {
                // Catching Exception here means the caller sees failure only through the returned
                // length.
                Log.error("caught exception [" + ex.getClass().getSimpleName() + "]performing rencrypt: " + ex.getMessage());
            }
            finally
            {
                if (bis != null)
                {
                    try
                    {
                        bis.close();
                    }
                    catch (Exception e)
                    {
                        if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        {
                            Log.debug ("caught exception closing bis in reencrypt");
                        }
                    }
                }

                if (fos != null)
                {
                    try
                    {
                        fos.close();
                    }
                    catch (Exception e)
                    {
                        if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        {
                            Log.debug ("caught exception closing fos in reencrypt");
                        }
                    }
                }
            }

            return length;
        }

        /**
         * Derives the key from the seed text and salt with PBKDF2 and encrypts with that key.
         */
        public static byte[] encrypt(String vs, byte[] original, byte[] salt) throws Exception
        {
            if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                Log.debug("encrypt");
            }

            byte[] key = deriveKey(vs.toCharArray(), salt);
            return aesEncrypt(key, original);
        }

        /**
         * The inverse of encrypt: the same seed and salt give the same key.
         */
        public static byte[] decrypt(String vs, byte[] secured, byte[] salt) throws Exception
        {
            byte[] key = deriveKey(vs.toCharArray(), salt);
            return aesDecrypt(key, secured);
        }

        /**
         * The old scheme: the key comes from the seed's bytes expanded by Sha1Engine, with no
         * salt.
         */
        public static byte[] decryptInsecure(String vs, byte[] secured) throws Exception
        {
            if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                Log.debug("decryptInsecure");
            }

            // getBytes uses the platform default charset, so the key bytes depend on the seed text
            // as encoded by that charset.
            return aesDecryptBytes(deriveInsecureKey(vs.getBytes()), secured);
        }

        /**
         * Returns a key length in bytes. It tries a 256-bit AES KeyGenerator first, then 192, then
         * 128. Only the last attempt can let its exception escape.
         */
        public static int generateKeyLength() throws NoSuchAlgorithmException
        {
            int keyLength;

            SecureRandom rand = new SecureRandom();
            KeyGenerator gen = KeyGenerator.getInstance("AES");
            try
            {
                gen.init(256, rand);
                keyLength = 32;
            }
            catch (Exception e)
            {
                try
                {
                    gen.init(192, rand);
                    keyLength = 24;
                }
                catch (Exception e1)
                {
                    gen.init(128, rand);
                    keyLength = 16;
                }
            }

            return keyLength;
        }

        // derived key = sha1 based expansion of the data to the AES key length
        public static byte[] deriveInsecureKey(final byte[] data) throws Exception
        {
            // Deterministic: the same seed text and key length always give the same key, so the
            // old scheme can be decrypted again from the stored seed alone.
            byte[] expandedKey = Sha1Engine.digest(data, generateKeyLength());
            SecretKeySpec skeySpec = new SecretKeySpec(expandedKey, "AES");

            // Wrapping in SecretKeySpec and reading getEncoded returns the expanded bytes as they
            // are.
            return skeySpec.getEncoded();
        }

        public static byte[] deriveKey(final char[] pass, final byte[] salt) throws Exception
        {
            byte[] derivedKey = null;

            // 1000 iterations, with a key length in bits equal to the salt length times eight; a
            // 32-byte salt gives a 256-bit key.
            PBEKeySpec spec = new PBEKeySpec(pass, salt, 1000, salt.length * 8);
            SecretKeyFactory f = getKeyFactory();
            try
            {
                derivedKey = f.generateSecret(spec).getEncoded();
            }
            catch (InvalidKeySpecException e)
            {
                Log.error("InvalidKeySpecException: " + e.getMessage());
                throw e;
            }

            return derivedKey;
        }

        /**
         * Tries three factory names in order and uses the first one the runtime provides. If none
         * exists, the last NoSuchAlgorithmException is rethrown.
         */
        public static SecretKeyFactory getKeyFactory() throws Exception
        {
            SecretKeyFactory sf = null;
            try
            {
                sf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    Log.debug ("PBKDF2WithHmacSHA1");
                }
            }
            catch (NoSuchAlgorithmException e)
            {
                try
                {
                    sf = SecretKeyFactory.getInstance("PBEWITHHMACSHA1");
                    if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    {
                        Log.debug ("PBEWITHHMACSHA1");
                    }
                }
                catch (NoSuchAlgorithmException e1)
                {
                    try
                    {
                        sf = SecretKeyFactory.getInstance("PBEWITHHMACSHA");
                        if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        {
                            Log.debug ("PBEWITHHMACSHA");
                        }
                    }
                    catch (NoSuchAlgorithmException e2)
                    {
                        Log.error("Exhausted algorithm attempts");
                        throw e2;
                    }
                }
            }
             
            return sf;
        }

        public static byte[] aesDecrypt(byte[] key, byte[] secured) throws Exception
        {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

            // Cipher.getInstance("AES") takes the provider's default mode and padding. Encryption
            // and decryption must use the same transformation string to read each other's output.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);

            return cipher.doFinal(secured);
        }

        /**
         * Same steps as aesDecrypt; the old-key path goes through this method.
         */
        public static byte[] aesDecryptBytes(byte[] key, byte[] data) throws Exception
        {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);

            return cipher.doFinal(data);
        }

        /**
         * Uses the same "AES" transformation as the two decrypt methods, so output from here can
         * be read by them.
         */
        public static byte[] aesEncrypt(byte[] key, byte[] original) throws Exception
        {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            return cipher.doFinal(original);
        }

        /**
         * Two uppercase hex digits per byte; for example 0x3A gives "3A".
         */
        public static String toHex(byte[] data)
        {
            char[] hexChars = new char[data.length * 2];
            for (int j = 0; j < data.length; j++)
            {
                // Masking with 0xFF turns a negative byte into its unsigned value, so -1 gives
                // "FF" instead of a sign-extended index.
                int v = data[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
        }

        /**
         * Deterministic byte generator built on the SHA-1 compression function. The seed is packed
         * into the message words of the workspace array. Each read round appends a 64-bit counter,
         * the padding bit and the total length, compresses, and emits the five chaining words as
         * 20 output bytes. Workspace layout: indexes 0 to 79 are the message schedule, index 81 is
         * the byte position in the current 64-byte block, and indexes 82 to 86 are the chaining
         * values. The chaining values carry over from one round to the next.
         */
        public static class Sha1Engine
        {
            /**
             * Lookup tables indexed by the number of bytes already used in the last partial word
             * (0 to 3). read uses them to shift the 64-bit counter and the padding bit so they
             * start right after the seed bytes.
             */
            public static final int[] HIGH_MASKS = {0x80000000, 0x00800000, 0x00008000, 0x00000080};
            public static final int[] COUNTSHIFTS = {0, 40, 48, 56};
            public static final int[] LOWSHIFTS = {0, 8, 16, 24};
            public static final int[] HIGHSHIFTS = {0, 24, 16, 8};
            public static final int[] LOW_MASKS = {-1, 0x00ffffff, 0x0000ffff, 0x000000ff};

            /** The buffer containing the current digest. It is also used as working buffer by the compression function. */
            public transient int[] workspace;

            /** The byte count of the message processed so far. */
            public transient long byteCount;

            /** Saved chaining variables and block copies. */
            public transient int[] block;

            /** The last generated output block. */
            public transient byte[] buffer;

            /** The offset into the buffer array. */
            public transient int bufferPos;

            /** Counter of the output blocks generated so far. */
            public transient long bitCount;

            /** Indicates how to interpret the buffer content. It also tracks the state process the engine is currently in. */
            public transient int state;

            public Sha1Engine()
            {
                // 87 ints: schedule words 0 to 79, the byte position at 81, and the chaining
                // values at 82 to 86.
                workspace = new int[87];

                // initialize ChainingVariables
                workspace[82] = 0x67452301;
                // These are the standard SHA-1 initial chaining values.
                workspace[83] = 0xefcdab89;
                workspace[84] = 0x98badcfe;
                workspace[85] = 0x10325476;
                workspace[86] = 0xc3d2e1f0;

                // initialize Working variables
                byteCount = 0;
                // Layout: 0 to 4 hold saved chaining values, 5 to 20 hold a second message block,
                // and 21 to 36 hold a saved copy of the first block. read fills these.
                block = new int[37];

                // initialize Digest
                buffer = new byte[20];
                // A position of 20 means the 20-byte buffer holds no unread output, so the first
                // read has to generate a block.
                bufferPos = 20;
                bitCount = 0;
                // -1 means not seeded, 1 means seeded with no output yet, and 2 means output has
                // been produced; read and setSeed branch on these values.
                state = -1;
            }

            /**
             * One SHA-1 compression. It reads message words 0 to 15, overwrites words 16 to 79
             * with the expanded schedule, runs 80 rounds, and adds the results into the chaining
             * values at 82 to 86. Any data kept in words 16 to 79 before the call is destroyed.
             */
            public static void processBlock(int[] workspace)
            {
                // ChainingVariables
                int a = workspace[82];
                int b = workspace[83];
                int c = workspace[84];
                int d = workspace[85];
                int e = workspace[86];

                // 1. prepare Message schedule
                for (int t = 16; t < 80; t++)
                {
                    // Each schedule word is the XOR of four earlier words, rotated left by one
                    // bit.
                    int s3 = workspace[t - 3] ^ workspace[t - 8] ^ workspace[t - 14] ^ workspace[t - 16];
                    workspace[t] = s3 << 1 | s3 >>> 31;
                }

                // 3. process Message schedule
                // Rounds 0..19
                for (int t = 0; t < 20; t++)
                {
                    // Rounds 0 to 19 use the choose function; the other round groups below use
                    // parity, majority and parity, each with its own standard constant.
                    int temp = ((a << 5 | a >>> 27) + (b & c | ~b & d) + e + workspace[t] + 0x5a827999);
                    e = d;
                    d = c;
                    c = b << 30 | b >>> 2;
                    b = a;
                    a = temp;
                }

                // Rounds 20..39
                for (int t = 20; t < 40; t++)
                {
                    int temp = ((a << 5 | a >>> 27) + (b ^ c ^ d) + e + workspace[t] + 0x6ed9eba1);
                    e = d;
                    d = c;
                    c = b << 30 | b >>> 2;
                    b = a;
                    a = temp;
                }

                // Rounds 40..59
                for (int t = 40; t < 60; t++)
                {
                    int temp = ((a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + workspace[t] + 0x8f1bbcdc);
                    e = d;
                    d = c;
                    c = b << 30 | b >>> 2;
                    b = a;
                    a = temp;
                }

                // Rounds 60..79
                for (int t = 60; t < 80; t++)
                {
                    int temp = ((a << 5 | a >>> 27) + (b ^ c ^ d) + e + workspace[t] + 0xca62c1d6);
                    e = d;
                    d = c;
                    c = b << 30 | b >>> 2;
                    b = a;
                    a = temp;
                }

                // 4. compute Next intermediate Hash Value
                workspace[82] += a;
                // Adding the round results into the saved values produces the new chaining values
                // that the next block starts from.
                workspace[83] += b;
                workspace[84] += c;
                workspace[85] += d;
                workspace[86] += e;
            }

            /**
             * Packs bytes from in, from offset up to and including offsetPlusLen, into the message
             * words big-endian, and compresses whenever 16 words are full. Example: position 10
             * and 7 new bytes. The first 2 bytes finish word 2, the next 4 fill word 3, the last
             * one starts word 4, and the position becomes 17.
             */
            public static void update(int[] workspace, byte[] in, int offset, int offsetPlusLen)
            {
                // The word index is the position divided by 4, and rmb is how many bytes of that
                // word are already used.
                int pos = workspace[81];
                int wi = pos >> 2;
                int rmb = pos & 3;
                // Only the position within the current 64-byte block is kept; updateBytes tracks
                // the total byte count separately.
                workspace[81] = (pos + offsetPlusLen - offset + 1) & 0x3f;

                // fill up the current word buffer which is used in the block buffer
                // (int[]) && update the count of processed
                if (rmb != 0)
                {
                    // Adds bytes into the lower free bytes of the partial word with OR, so the
                    // bytes already there are kept.
                    while (offset <= offsetPlusLen && rmb < 4)
                    {
                        workspace[wi] |= (in[offset] & 0xff) << 24 - ((rmb++) << 3);
                        offset++;
                    }

                    // The index advances only once the word is full; when it reaches 16, the block
                    // is compressed and filling restarts at word 0.
                    if (rmb == 4 && ++wi == 16)
                    {
                        processBlock(workspace);
                        wi = 0;
                    }

                    // check if completed
                    if (offset > offsetPlusLen)
                    {
                        return;
                    }
                }

                // process complete blocks
                // this loop does not write to the last word when the
                // word boundaries were crossed! this is important!
                int gw = (offsetPlusLen - offset + 1) >> 2; // group words

                // Whole words are assigned rather than OR'd; gw counts the complete 4-byte groups
                // left in the input.
                for (int w = 0; w < gw; w++)
                {
                    // Big-endian: the first byte goes into the top 8 bits of the word.
                    workspace[wi] = (in[offset] & 0xff) << 24 | (in[offset + 1] & 0xff) << 16 | (in[offset + 2] & 0xff) << 8 | (in[offset + 3] & 0xff);
                    offset += 4;
                    if (++wi >= 16)
                    {
                        processBlock(workspace);
                        wi = 0;
                    }
                }

                // copy the remaining bytes
                rmb = offsetPlusLen - offset + 1;

                // One to three bytes are left over. They go into the top of the next word, which
                // is assigned, so its lower bytes are cleared.
                if (rmb != 0)
                {
                    int w = (in[offset] & 0xff) << 24;
                    if (rmb != 1)
                    {
                        w |= (in[offset + 1] & 0xff) << 16;
                        if (rmb != 2)
                        {
                            w |= (in[offset + 2] & 0xff) << 8;
                        }
                    }
                    workspace[wi] = w;
                }
            }

            /**
             * A fresh engine is seeded and then read once, so the same seed and numBytes always
             * give the same output. For 32 bytes, the first round supplies 20 bytes and the second
             * supplies 12.
             */
            public static byte[] digest(final byte[] seed, final int numBytes)
            {
                Sha1Engine engine = new Sha1Engine();
                engine.setSeed(seed);

                byte[] out = new byte[numBytes];
                engine.read(out);
                return out;
            }

            /**
             * Fills the whole array with generated bytes. Bytes left over from the previous round
             * are used first, then new rounds are generated. Throws when bytes is null or no seed
             * has been set.
             */
            public synchronized void read(final byte[] bytes)
            {
                if (bytes == null)
                {
                    throw new NullPointerException("bytes == null");
                }

                int pos = 0;
                int[] w = workspace;

                // The word index where the counter starts is (position + 7) >> 2; for example,
                // position 10 gives 4 and position 0 gives 0.
                if (w[81] != 0)
                {
                    pos = (w[81] + 7) >> 2;
                }

                if (state == -1)
                {
                    throw new IllegalStateException("No seed supplied!");
                }

                // Runs only on the first read after seeding. It saves the chaining values so
                // setSeed can restore them, zeroes the words after the counter and padding up to
                // index 17, and writes the total message length in bits.
                if (state == 1)
                {
                    // initial state, bufferPos should point to the end of the buffer
                    System.arraycopy(w, 82, block, 0, 5);

                    for (int i = pos + 3; i < 18; i++)
                    {
                        w[i] = 0;
                    }

                    // The length is the seed bytes times eight plus 64 for the counter; a 10-byte
                    // seed gives 144.
                    long bc = (byteCount << 3) + 64;
                    // Below 48 bytes, the length words go at the end of this block. Otherwise they
                    // go at the matching places in the second-block image kept in block.
                    if (w[81] < 48)
                    {
                        // can hold length value
                        w[14] = (int)(bc >>> 32);
                        w[15] = (int)(bc & 0xffffffff);
                    }
                    else
                    {
                        block[19] = (int)(bc >>> 32);
                        block[20] = (int)(bc & 0xffffffff);
                    }

                    bufferPos = 20;
                }

                // mark the seed as consumed
                state = 2;
                // Even an empty request marks the seed as consumed, so a later setSeed restores
                // the saved chaining values.
                if (bytes.length == 0)
                {
                    return;
                }

                // transform the bytes on the buffer
                int bl = 0;
                // Number of unread bytes left in the buffer, capped at the request size. For
                // example, after a 32-byte read the position is 12, so a 5-byte read takes buffer
                // bytes 12 to 16 and generates nothing.
                int iBufferPos = 20 - bufferPos;
                if (iBufferPos >= (bytes.length - 0))
                {
                    iBufferPos = (bytes.length - 0);
                }

                if (iBufferPos > 0)
                {
                    System.arraycopy(buffer, bufferPos, bytes, 0, iBufferPos);
                    bufferPos += iBufferPos;
                    bl = iBufferPos;
                }

                // Are bytes sufficient aready?
                if (bl >= bytes.length)
                {
                    return;
                }

                // rmb selects the shift tables used to splice the counter in after a partial word.
                int rmb = w[81] & 3;

                do
                {
                    // With no partial word, the counter fills two whole words and the next word
                    // holds only the padding bit in its top position.
                    if (rmb == 0)
                    {
                        w[pos] = (int)(bitCount >>> 32);
                        w[pos + 1] = (int)(bitCount & ~0);
                        w[pos + 2] = HIGH_MASKS[0];
                    }
                    else
                    {
                        // With 1 to 3 bytes used, the counter is split across words. For example,
                        // with 2 bytes used, the counter's top 16 bits fill the lower half of the
                        // first word.
                        w[pos] |= (int)(bitCount >>> COUNTSHIFTS[rmb] & LOW_MASKS[rmb]);
                        w[pos + 1] = (int)(bitCount >>> LOWSHIFTS[rmb] & ~0);
                        w[pos + 2] = (int)(bitCount << HIGHSHIFTS[rmb] | HIGH_MASKS[rmb]);
                    }

                    // save block prior to the processBlock
                    if (w[81] > 48)
                    {
                        // will have at least TWO blocks.
                        block[5] = w[16];
                        block[6] = w[17];
                    }
                    // Words 16 and 17, saved just above, are overwritten by processBlock's
                    // schedule, which is why they are copied out first.
                    processBlock(w);

                    // Over 48 bytes, a second block is needed. The first block's words are saved,
                    // the second block is loaded and compressed, and then the first block is put
                    // back for the next round.
                    if (w[81] > 48)
                    {
                        // will have at least TWO blocks.
                        System.arraycopy(w, 0, block, 21, 16);
                        System.arraycopy(block, 5, w, 0, 16);
                        processBlock(w);
                        System.arraycopy(block, 21, w, 0, 16);
                    }

                    // One counter step per 20 bytes of output.
                    bitCount++;

                    // update the buffer
                    int bufPos = 0;
                    // The five chaining words become 20 output bytes, big-endian.
                    for (int i = 0; i < 5; i++, bufPos += 4)
                    {
                        int val = w[i + 82];
                        buffer[bufPos] = (byte)(val >>> 24);
                        buffer[bufPos + 1] = (byte)(val >>> 16);
                        buffer[bufPos + 2] = (byte)(val >>> 8);
                        buffer[bufPos + 3] = (byte)val;
                    }

                    // The new 20 bytes are now unread.
                    bufferPos = 0;

                    // Determine space remaining
                    iBufferPos = 20 < (bytes.length - bl) ? 20 : (bytes.length - bl);
                    // Copies at most 20 bytes per round, and fewer on the last round when the
                    // remaining request is smaller.
                    if (iBufferPos > 0)
                    {
                        System.arraycopy(buffer, 0, bytes, bl, iBufferPos);
                        bl += iBufferPos;
                        bufferPos += iBufferPos;
                    }
                }
                while (bl < bytes.length);

                return;
            }

            /**
             * Absorbs seed bytes into the message state and marks the engine as seeded. An empty
             * seed changes only the state.
             */
            public final void setSeed(byte[] seed)
            {
                Objects.requireNonNull(seed, "seed == null");

                // restore internal chaining variables if output was already generated
                if (state == 2)
                {
                    // Puts back the chaining values that read saved before its first output, so
                    // the next output starts from the seed's state and not from the advanced
                    // rounds.
                    System.arraycopy(block, 0, workspace, 82, 5);
                }

                state = 1;

                if (seed.length == 0)
                {
                    return;
                }

                // message block and working arrays may still contain remanents
                // of a former seed. but these should be seen as garbage
                updateBytes(seed);
            }

            public final void updateBytes(final byte[] input)
            {
                // The last index passed is inclusive, so the whole array is absorbed.
                update(workspace, input, 0, input.length - 1);
                // The running total across all seed calls; read uses it for the length field.
                byteCount += input.length;
            }
        }
    }

    /**
     * Set once by the constructor and returned by the static getConnection.
     */
    public DatabaseConnection connection = null;
    /**
     * Static and shared: whichever connection opens last stores its handle here, and the acquire
     * methods return it.
     */
    public static SQLiteDatabase database = null;
    public static Lock getLock(){ return lock; }
    /**
     * A single static ReentrantLock that every acquire, release and close call uses, whatever the
     * connection.
     */
    public static Lock lock = new ReentrantLock();
    /**
     * Checked by onUpgrade before broadcasting; in this class it is set to true only by the step
     * from 33 to 34.
     */
    public static boolean enabled = false;

    public static boolean setEnabled (boolean value){enabled = value; return value;}
    public static boolean isEnabled(){return enabled;}
    /**
     * Read by the step from 4 to 5 and by the upgrade broadcast, so it must be set before the
     * connection opens.
     */
    public static String destinationPath;
    public static String getDestinationPath(){ return destinationPath; }

    public static DatabaseManager instance = null;
    /**
     * Returns null until init has created the instance.
     */
    public static DatabaseConnection getConnection(){
        if(instance != null){
            return instance.connection;
        }
        return null;
    }
    public static DatabaseManager getInstance(){
        return instance;
    }
    public static SQLiteDatabase getDatabase(){
        return database;
    }

    /**
     * Returns its argument so the caller can assign and use the handle in one expression.
     */
    public static SQLiteDatabase setDatabase(SQLiteDatabase db){
        database = db;
        return db;
    }

    public DirectoryMonitor directoryMonitor;

    /**
     * Builds the single instance: it records the path, opens the connection (running any
     * migration), reads the stored destination path under the lock, and configures directory
     * monitoring from it.
     */
    public DatabaseManager (Context context, String path){
        // Assigned before the connection is created, because opening the database can run
        // migration steps and the upgrade broadcast, and both read this static value.
        destinationPath = path;
        connection = new DatabaseConnection(context);

        directoryMonitor = DirectoryMonitor.getInstance();

        Cursor c = null;
        String cellPath = null;
        // This acquire is matched by the release in the finally block below, so the lock is let go
        // even when the query throws.
        SQLiteDatabase database = connection.acquireDatabase();
        try
        {
            // get the destination path. it might be null.
            c = database.query("settings", new String[] { "destinationPath" }, null, null, null, null, null);
            // Only the first settings row is read; with no row, cellPath stays null.
            if (c != null && c.moveToFirst())
            {
                cellPath = c.getString(0);
            }
        }
        catch (Exception e)
        {
            Log.warn("Could not get destination path for directory monitoring", e);
        }
        finally
        {
            if (c != null && !c.isClosed())
            {
                c.close();
            }
            connection.release();
        }

        // A missing destination path falls back to "/".
        configureDirectoryMonitor(context, (cellPath == null ? "/" : cellPath));
    }

    /**
     * Synchronized, so only the first call builds the instance. Later calls ignore their
     * arguments: init(ctx, "/a") followed by init(ctx, "/b") leaves the path as "/a".
     */
    public static synchronized void init(Context context, String path)
    {
        if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) Log.debug("initialising the db.");
        if (instance == null){
            if (Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) Log.debug("creating the db instance.");
            instance = new DatabaseManager(context, path);
        }
    }

    /**
     * Strips the prefix detected by CacheSettings.hasBangPrefix and remembers that it was there.
     * It then clears every watched path and watches the three directories that
     * CommonUtil.StoragePaths builds from this path.
     */
    public void configureDirectoryMonitor(Context context, String dpath)
    {
        boolean extCheck = false;
        // When the prefix is present, extCheck is set to true and passed to all three path
        // lookups.
        if (CacheSettings.hasBangPrefix(dpath))
        {
            extCheck = true;
            dpath = CacheSettings.stripBangPrefix(dpath);
        }

        // unwatch all existing paths.
        directoryMonitor.unwatchAll();

        // re-watch new paths. we need to use the new dpath.
        directoryMonitor.monitor(CommonUtil.StoragePaths.getVirtuosoDir(context, dpath, extCheck),
                CommonUtil.StoragePaths.getMediaDir(context, dpath, extCheck),
                CommonUtil.StoragePaths.getKeystoreDir(context, dpath, extCheck));
    }
}
