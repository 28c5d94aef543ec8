package app.sdk.download.data.store.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.manager.ExpiryWorker;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.database.DatabaseManager;

/**
 * The SDK's content provider: the tables of the SDK database under
 * content://&lt;authority&gt;/&lt;table path&gt;[/&lt;_id&gt;] (the asset table also under its root, update, queue
 * and delete addresses, and by uuid under content/cid; an asset's keys under license/uuid), and the
 * addresses whose update schedules the expiry and DRM refresh workers or marks an asset for deletion.
 * The parsing queue holds the rows added (-3) or being parsed (-2); the deferred assets are parsed
 * rows out of the queue that are neither downloaded nor expired.
 */
public abstract class BackplaneContentProvider extends ContentProvider {

    public static String authority;

    public static final Map<String, String> TABLES = new HashMap<String, String>();
    static {
        TABLES.put("content", "file");
        TABLES.put("fragment", "fragment");
        TABLES.put("registry", "registry");
        TABLES.put("settings", "settings");
        TABLES.put("backplane", "backplane");
        TABLES.put("event", "event");
        TABLES.put("feed", "feed");
        TABLES.put("manifest", "manifest");
        TABLES.put("dend", "downloadEnd");
        TABLES.put("dremoved", "downloadRemoved");
        TABLES.put("license", "asset_keys");
        TABLES.put("vastad", "adverts");
        TABLES.put("adslot", "adslots");
        TABLES.put("adimpression", "adResponses");
        TABLES.put("adtracking", "adTracking");
        TABLES.put("advideo", "adfiles");
        TABLES.put("internal/playlist", "playlistControl");
        TABLES.put("internal/playlistitem", "assetQueue");
        TABLES.put("assets/root", "file");
        TABLES.put("assets/update", "file");
        TABLES.put("internal/update", "file");
        TABLES.put("internal/silentupdate", "file");
        TABLES.put("internal/downloaderupdate", "file");
        TABLES.put("internal/downloadersilentupdate", "file");
        TABLES.put("internal/parsecomplete", "file");
        TABLES.put("internal/parserupdate", "file");
        for (String suffix : new String[]{"", "rpq"}) {
            TABLES.put("queue/add" + suffix, "file");
            TABLES.put("download/complete" + suffix, "file");
            TABLES.put("download/error" + suffix, "file");
            TABLES.put("download/maxerror" + suffix, "file");
            TABLES.put("download/next" + suffix, "file");
        }
        TABLES.put("assets/downloaded", "file");
        TABLES.put("assets/expiredAssets", "file");
        TABLES.put("queue/queuedAssets", "file");
        TABLES.put("internal/queue/queuedAssets", "file");
        TABLES.put("queue/resetmad", "file");
        TABLES.put("assets/deferred", "file");
        TABLES.put("queueParsing", "file");
        TABLES.put("assets/delete", "file");
        TABLES.put("assets/switch_delete", "file");
    }

    /**
     * The addresses whose update runs a backplane request of ScheduledRequestWorker, by its tag.
     */
    public static final Map<String, String> SCHEDULED_REQUESTS = new HashMap<String, String>();
    static {
        SCHEDULED_REQUESTS.put("/downloadend", ScheduledRequestWorker.TAG_DOWNLOAD_PERM_END);
        SCHEDULED_REQUESTS.put("/downloadremoved", ScheduledRequestWorker.TAG_DOWNLOADS_REMOVED);
        SCHEDULED_REQUESTS.put("/assetviewed", ScheduledRequestWorker.TAG_ASSET_VIEWED);
    }

    /**
     * The content state that marks an asset for deletion, by the origin of the request
     * (DeletionManager.TYPE_USER, TYPE_REMOTE, TYPE_INTERNAL); the deletion manager reads them back.
     */
    public static final int[] DELETE_STATES = {1, 2, 4};

    /**
     * The download queue: asset rows with a queue position (Integer.MAX_VALUE parks a row out of
     * it); the next download is a queued, parsed row that is neither downloaded, expired nor
     * failed for good, and has fewer errors than the engine retries.
     */
    public static final String QUEUED = "queuePosition<2147483647";
    public static final String NEXT = QUEUED + " AND errorType NOT IN (-3,-2,10,11,21) AND errorCount<3";

    public DatabaseManager.DatabaseConnection connection;

    public static void setAuthority(String authority) {
        BackplaneContentProvider.authority = authority;
    }

    public abstract String getAuthority();

    @Override
    public boolean onCreate() {
        connection = new DatabaseManager.DatabaseConnection(getContext());
        return true;
    }

    /**
     * The table of the address, and in where[0]/where[1] the selection narrowed to the row id when
     * the address ends in one, to the parent asset for fragment/parent/&lt;uuid&gt;, and to the
     * fragments of removed assets for fragment/orphaned.
     */
    public static String tableOf(Uri uri, String selection, String[] selectionArgs, Object[] where) {
        List<String> segments = uri.getPathSegments();
        int count = segments.size();
        String condition = null;
        String value = null;
        if (count == 3 && "fragment".equals(segments.get(0)) && "parent".equals(segments.get(1))) {
            condition = "parentUuid=?";
            value = segments.get(2);
            count = 1;
        } else if (count == 3 && ("license".equals(segments.get(0)) && "uuid".equals(segments.get(1))
                || "content".equals(segments.get(0)) && "cid".equals(segments.get(1)))) {
            condition = "uuid=?";
            value = segments.get(2);
            count = 1;
        } else if (count == 2 && "fragment".equals(segments.get(0)) && "orphaned".equals(segments.get(1))) {
            condition = "parentUuid NOT IN (SELECT uuid FROM file)";
            count = 1;
        } else if (count > 1 && (segments.get(count - 1).equals("queuedAssets") || segments.get(count - 1).equals("resetmad"))) {
            condition = QUEUED;
        } else if (count == 1 && segments.get(0).equals("queueParsing")) {
            condition = "errorType IN (-3,-2)";
        } else if (count == 2 && segments.get(1).equals("deferred")) {
            condition = "queuePosition=2147483647 AND errorType NOT IN (-3,-2,10,11)";
        } else if (count == 2 && segments.get(1).startsWith("next")) {
            condition = NEXT;
        } else if (count == 2 && segments.get(1).equals("downloaded")) {
            condition = "errorType=10";
        } else if (count == 2 && segments.get(1).equals("expiredAssets")) {
            condition = "errorType=11";
        } else if (count > 1 && TextUtils.isDigitsOnly(segments.get(count - 1))) {
            condition = "_id=?";
            value = segments.get(--count);
        }
        String table = TABLES.get(TextUtils.join("/", segments.subList(0, count)));
        if (table == null)
            throw new IllegalArgumentException("Unknown URI " + uri);
        where[0] = selection;
        where[1] = selectionArgs;
        if (condition != null)
            where[0] = TextUtils.isEmpty(selection) ? condition : "(" + selection + ") AND " + condition;
        if (value != null) {
            String[] args = selectionArgs == null ? new String[0] : selectionArgs;
            String[] withValue = new String[args.length + 1];
            System.arraycopy(args, 0, withValue, 0, args.length);
            withValue[args.length] = value;
            where[1] = withValue;
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        String statistics = null;
        // Per file type of an asset's fragments: the count, and for each state the count, the
        // average current and expected sizes and the summed current size.
        if (segments.size() == 3 && "fragment".equals(segments.get(0)) && "counts".equals(segments.get(1)))
            statistics = "SELECT fileType, COUNT(*) FROM fragment WHERE parentUuid=? GROUP BY fileType";
        else if (segments.size() == 3 && "fragment".equals(segments.get(0)) && "sizeinfo".equals(segments.get(1)))
            statistics = "SELECT fileType, errorType, COUNT(*), AVG(currentSize), AVG(expectedSize), SUM(currentSize)"
                    + " FROM fragment WHERE parentUuid=? GROUP BY fileType, errorType";
        Object[] where = new Object[2];
        String table = statistics == null ? tableOf(uri, selection, selectionArgs, where) : null;
        SQLiteDatabase db = connection.acquireDatabase();
        try {
            Cursor cursor = statistics != null ? db.rawQuery(statistics, new String[]{segments.get(2)})
                    : db.query(table, projection, (String) where[0], (String[]) where[1], null, null, sortOrder);
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        } finally {
            connection.release();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = tableOf(uri, null, null, new Object[2]);
        SQLiteDatabase db = connection.acquireWritableDatabase();
        long id;
        try {
            id = db.insert(table, null, values);
        } finally {
            connection.release();
        }
        if (id < 0)
            return null;
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String path = uri.getPath();
        if ("/expiry".equals(path)) {
            if (values != null && values.containsKey("run_now"))
                ExpiryWorker.runExpiryNow();
            else
                ExpiryWorker.scheduleExpiry(getContext(), getAuthority(), CommonUtil.getDiModule().getAssetManager());
            return 0;
        }
        if ("/drm/refresh".equals(path)) {
            if (values != null && values.containsKey("uuid"))
                DrmRefreshWorker.enqueueManualRefresh(values.getAsString("uuid"));
            else
                DrmRefreshWorker.scheduleRefresh();
            return 0;
        }
        if ("/sync".equals(path)) {
            long interval = values.getAsLong("sync_interval");
            if (interval < 0)
                ScheduledRequestWorker.enqueueOneTimeSync(getContext(), ScheduledRequestWorker.TAG_SYNC_DOWNLOADS);
            else
                ScheduledRequestWorker.scheduleSync(getContext(), interval);
            return 0;
        }
        if ("/synclock".equals(path)) {
            if (values.getAsBoolean("lock"))
                CommonUtil.getDiModule().getCacheController().setToken(values.getAsString("hash"));
            else
                CommonUtil.getDiModule().getCacheController().setFilter(values.getAsString("hash"));
            return 0;
        }
        if (path.startsWith("/assets/delete/") && values != null && values.containsKey("delete_reason")) {
            ContentValues state = new ContentValues();
            state.put("contentState", DELETE_STATES[values.getAsInteger("delete_reason")]);
            int rows = change(uri, state, selection, selectionArgs);
            getContext().getContentResolver().notifyChange(Uri.parse("content://" + getAuthority() + "/assets/deletion"), null);
            return rows;
        }
        if (path.startsWith("/queue/add/") || path.startsWith("/queue/addrpq/") || path.startsWith("/download/complete")) {
            values = new ContentValues(values);
            Integer position = values.getAsInteger("queuePosition");
            if (path.startsWith("/download/complete"))
                values.put("queuePosition", Integer.MAX_VALUE);
            else if (position == null || position == Integer.MAX_VALUE)
                values.put("queuePosition", nextQueuePosition());
        }
        // Clearing the queue parks its rows out of it.
        if ("/queue/resetmad".equals(path)) {
            values = new ContentValues();
            values.put("queuePosition", Integer.MAX_VALUE);
        }
        // The registry keeps its settings by name through updates: a name without a row yet is added.
        if ("/registry".equals(path)) {
            int rows = change(uri, values, selection, selectionArgs);
            return rows > 0 || insert(uri, values) == null ? rows : 1;
        }
        String tag = SCHEDULED_REQUESTS.get(path);
        if (tag != null) {
            ScheduledRequestWorker.enqueueOneTimeSync(getContext(), tag);
            return 0;
        }
        return change(uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return change(uri, null, selection, selectionArgs);
    }

    /**
     * The position after the last queued asset.
     */
    public int nextQueuePosition() {
        SQLiteDatabase db = connection.acquireDatabase();
        try (Cursor cursor = db.rawQuery("SELECT IFNULL(MAX(queuePosition) + 1, 0) FROM file WHERE " + QUEUED, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            connection.release();
        }
    }

    /**
     * Updates the selected rows with the values, or deletes them without values.
     */
    public int change(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Object[] where = new Object[2];
        String table = tableOf(uri, selection, selectionArgs, where);
        SQLiteDatabase db = connection.acquireWritableDatabase();
        int rows;
        try {
            rows = values == null ? db.delete(table, (String) where[0], (String[]) where[1])
                    : db.update(table, values, (String) where[0], (String[]) where[1]);
        } finally {
            connection.release();
        }
        // The silent update addresses change the row without telling observers.
        // The queue's observers watch queue/queuedAssets.
        if (rows > 0 && !uri.getPath().contains("silent"))
            getContext().getContentResolver().notifyChange(uri.getPath().startsWith("/queue/") || uri.getPath().startsWith("/download/")
                    ? Uri.parse("content://" + getAuthority() + "/queue/queuedAssets") : uri, null);
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
