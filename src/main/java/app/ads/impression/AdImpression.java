/*
 * Represents one pending ad impression ping stored as a row in the ad impression table of a
 * content provider, addressed by the client package authority. An impression is either built new
 * from a type and the id of the row holding its URL, or loaded from a stored row by loadAll. Its
 * URL is looked up lazily by resolveUrl: from the ad tracking table for types 1 and 2, or from the
 * error column of the VAST ad table for type 3. For types 1 and 2 that lookup also schedules an ad
 * refresh for the matching asset. AdImpressionSender drives the rest: removeFromDb after the ping
 * is finished with, save when it must be retried.
 */
package app.ads.impression;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.backplane.store.AdImpressionColumns;
import app.backplane.store.AdTrackingColumns;
import app.backplane.store.AssetColumns;
import app.backplane.store.VastAdColumns;
import app.client.ClientBuilder;

import com.briridor.virtuososdk.ads.googledai.AdPlayRefreshWorker;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;
import java.util.List;

public class AdImpression {

    public int dbId;
    public int impressionId;
    public int type;               // 3 error, 4 server impression
    public String url;             // ad impression url
    public long sentTime;
    public ContentResolver resolver;
    public String authority;

    /**
     * Reads the row the cursor is currently positioned on, so the caller must have moved the
     * cursor onto a valid row first.
     */
    public AdImpression(Cursor cursor, ContentResolver rsl, String auth) {
        this(rsl, auth);
        dbId = cursor.getInt(cursor.getColumnIndex("_id"));
        type = cursor.getInt(cursor.getColumnIndex("impType"));
        impressionId = cursor.getInt(cursor.getColumnIndex("impId"));
        sentTime = cursor.getLong(cursor.getColumnIndex("senttime"));
        url = cursor.getString(cursor.getColumnIndex("url"));
    }

    /**
     * The URL is left null so that the first getUrl or resolveUrl call fetches it from the row
     * identified by directUrlId, while sentTime is stamped from the client's elapsed clock.
     */
    public AdImpression(int type, int directUrlId, ContentResolver rsl, String auth) {
        this(rsl, auth);
        this.type = type;
        this.impressionId = directUrlId;
        this.sentTime = new ClientBuilder().build().getElapsed();
        this.url = null;
    }

    /**
     * A dbId of -1 marks the impression as not yet stored, which makes save insert it rather than
     * update it.
     */
    public AdImpression(ContentResolver rsl, String auth) {
        dbId = -1;
        resolver = rsl;
        authority = auth;
    }

    /**
     * Returns an empty list when the provider returns no cursor or no rows, and the cursor is
     * closed in finally even if building an impression throws.
     */
    public static List<AdImpression> loadAll() {
        List<AdImpression> results = new ArrayList<>();
        Context ctx = CommonUtil.getAppContext();
        ContentResolver rsl = ctx.getContentResolver();
        String pkg = CommonUtil.getClientPackage(ctx);
        Cursor c = null;
        try {
            c = rsl.query(AdImpressionColumns.AdImpression.getContentUri(pkg), AdImpressionColumns.columns, null, null, null);
            if (c != null) {
                boolean more = c.moveToFirst();
                while (more) {
                    results.add(new AdImpression(c, rsl, pkg));
                    more = c.moveToNext();
                }
            }
        }
        finally {
            if (c!=null && !c.isClosed())
                c.close();
        }
        return results;
    }

    /**
     * The lookup runs only while url is empty, and its result is simply whether url is non-empty
     * afterwards. Type 4 and any type outside 1 to 4 leave uri null, so for those the result
     * depends only on the URL the impression already held.
     */
    public final boolean resolveUrl () {
        String[] cols = { "_id", "url", "adid"};
        if (TextUtils.isEmpty(url)) {
            Uri uri = null;
            switch (type) {
                case 1:
                case 2:
                    uri = ContentUris.withAppendedId(AdTrackingColumns.AdTracking.getContentUri(authority), impressionId);
                    break;
                case 3:
                    // Swapping the second requested column keeps the read of index 1 below the
                    // same for all types, but for type 3 it returns the ad's error URL instead of
                    // its tracking URL.
                    cols[1] = "error";
                    uri = ContentUris.withAppendedId(VastAdColumns.VastAd.getContentUri(authority), impressionId);
                    break;
                case 4:
                    // the url is supplied by the server so we should never end up here.
                    CnCLogger.Log.warn("Server impression missing url");
                    break;
            }
            if (uri != null) {
                Cursor c = null;
                try {
                    c = resolver.query(uri, cols, null, null, null);
                    if (c != null && c.moveToFirst()) {
                        // Index 1 is the URL or error column chosen above, and index 2 is the ad
                        // id used for refresh scheduling.
                        url = c.getString(1);
                        String adId = c.getString(2);
                        // use the retrieved ad id to retrieve the asset id
                        // for the purpose of scheduling ad refresh
                        if ((type == 1 || type == 2) && adId != null) {
                            Cursor c2 = null;
                            Cursor c3 = null;
                            try {
                                // Finds the VAST ad with the same ad id and uses only the first
                                // matching row to obtain its row id and asset id.
                                c2 = resolver.query(VastAdColumns.VastAd.getContentUri(authority), new String[] {"_id", "assetid"}, "adid=?", new String[] {adId} , null);
                                if (c2 != null && c2.moveToFirst()) {
                                    int vid = c2.getInt(0);
                                    int assetId = c2.getInt(1);
                                    // Skipping when a refresh is already pending for this VAST ad
                                    // keeps repeated impressions of the same ad from scheduling
                                    // duplicate refreshes.
                                    if (!AdPlayRefreshWorker.hasPendingRefresh(vid)) {
                                        c3 = resolver.query(ContentUris.withAppendedId(AssetColumns.AssetContentColumns.contentUri(authority),assetId), new String[] {"durationSeconds"},null,null,null);
                                        if (c3!=null&&c3.moveToFirst()) {
                                            // The refresh is scheduled at one and a half times the
                                            // asset duration, truncated, then converted to
                                            // milliseconds: 30 seconds gives 45 and so 45000, and
                                            // 25 seconds gives 37.5, truncated to 37 and so 37000.
                                            long duration = (long)(c3.getLong(0)*1.5);
                                            AdPlayRefreshWorker.scheduleRefresh(vid, assetId, duration*1000);
                                        }
                                    }
                                }
                            }
                            catch (Exception e) {
                                // scheduling the refresh is optional, the url is already loaded
                            }
                            finally {
                                if (c2 != null)
                                    c2.close();
                                if (c3 != null)
                                    c3.close();
                            }
                        }
                    }
                } catch (Exception e) {
                    // On failure the URL keeps its previous value, so the method returns false
                    // when nothing was loaded before the exception.
                    CnCLogger.Log.error("Caught exception loading url", e);
                } finally {
                    if (c!=null && !c.isClosed())
                        c.close();
                }
            }
        }
        return !TextUtils.isEmpty(url);
    }

    /**
     * Does nothing for an impression that was never stored, and only logs when the delete affects
     * anything other than exactly one row.
     */
    public void removeFromDb() {
        if (dbId > 0) {
            Uri uri = ContentUris.withAppendedId(AdImpressionColumns.AdImpression.getContentUri(authority), dbId);
            int res = resolver.delete(uri, null, null);
            if (res != 1) {
                CnCLogger.Log.error("Could not delete ad impression");
            }
        }
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // The _id is left out for unstored impressions so the provider assigns the id on insert.
        if (dbId > 0)
            cv.put("_id", dbId);
        cv.put("impType", type);
        cv.put("impId", impressionId);
        cv.put("senttime", sentTime);
        cv.put("url", url);
        return cv;
    }

    public int getImpressionId() {
        return impressionId;
    }

    public int getType() {
        return type;
    }

    /**
     * Can query the content provider on the calling thread, and still returns null when the lookup
     * finds nothing.
     */
    public String getUrl() {
        if (url == null)
            resolveUrl();
        return url;
    }

    /**
     * Updates the stored row when dbId is set, and otherwise inserts a new row and takes the new
     * id from the second path segment of the returned URI, so a path of /table/17 gives dbId 17.
     * If the insert returns null or that segment is not numeric, dbId stays -1 and the next save
     * inserts again.
     */
    public void save() {
        if (dbId > 0) {
            Uri uri = ContentUris.withAppendedId(AdImpressionColumns.AdImpression.getContentUri(authority), dbId);
            int res = resolver.update(uri, toContentValues(), null, null);
            if (res != 1) {
                CnCLogger.Log.error("Could not update ad impression");
            }
        }
        else {
            try {
                Uri uri = resolver.insert(AdImpressionColumns.AdImpression.getContentUri(authority), toContentValues());
                if (uri != null) {
                    dbId = Integer.parseInt(uri.getPathSegments().get(1));
                }
            }
            catch (NumberFormatException e) {
                CnCLogger.Log.error("Caught error parsing dbid from ad impression");
            }
        }
    }
}
