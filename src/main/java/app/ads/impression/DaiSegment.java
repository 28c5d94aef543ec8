/*
 * Represents one ad stored as a row in the VAST ad table of the content provider, holding its ids,
 * asset, sequence, metadata, URL, modify and refresh times, an inactive flag and its AdBreakInfo
 * flattened into the same row. A segment is built empty, with the resolver and authority taken
 * from the app context, or filled from a cursor by readFromCursor. save then writes it with
 * toContentValues, and those two methods must use the same column names. The modify time drives
 * getExpiryTime and is advanced on every update.
 */
package app.ads.impression;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.backplane.store.VastAdColumns;
import app.client.ClientBuilder;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

public class DaiSegment {

    public String adId;
    public String adSystem;
    public int assetId;
    public int sequence;
    public int dbId;
    public String title;
    public String description;
    public String url;
    public long modifyTime;
    public long refreshTime;
    public AdBreakInfo breakInfo;
    public ContentResolver resolver;
    public String authority;
    public boolean inactive;

    /**
     * dbId -1 marks an unstored segment, and a non-null breakInfo is created here because
     * readFromCursor calls its setters directly.
     */
    public DaiSegment () {
        super();
        Context ctx = CommonUtil.getAppContext();
        resolver = ctx.getContentResolver();
        authority = CommonUtil.getClientPackage(ctx);
        breakInfo = new AdBreakInfo();
        dbId = -1;
    }

    /**
     * The cursor must already be positioned on a row from the VAST ad table.
     */
    public DaiSegment(Cursor c) {
        this();
        readFromCursor(c);
    }

    public long getExpiryTime() {
        // Adds 86,400,000, which is 1000*60*60*24 and fits in an int, so a modifyTime of 1,000
        // gives an expiry of 86,401,000.
        return modifyTime + (1000*60*60*24);
    }

    public String getAdId() {
        return adId;
    }



    public ContentValues toContentValues () {
        ContentValues cv = new ContentValues();
        // _id is written only for stored segments. The break columns are left out when breakInfo
        // is null, and inactive is stored as 1 or 0 to match how readFromCursor reads it back.
        if (dbId>0)
            cv.put("_id", dbId);
        cv.put("adid", adId);
        cv.put("assetid", assetId);
        cv.put("seq", sequence);
        cv.put("adsystem", adSystem);
        cv.put("title", title);
        cv.put("descript", description);
        cv.put("url", url);
        cv.put("modifyTime", modifyTime);
        cv.put("refreshTime", refreshTime);
        cv.put("inactive", inactive ? 1 : 0);
        if (breakInfo!=null) {
            cv.put("timeOffset", breakInfo.timeOffset);
            cv.put("breakType", breakInfo.breakType);
            cv.put("breakId", breakInfo.breakId);
            cv.put("repeatAfter", breakInfo.repeatAfter);
            cv.put("sourceId", breakInfo.sourceId);
            cv.put("allowMulti", breakInfo.allowMulti);
            cv.put("followRedirects", breakInfo.followRedirects);
            cv.put("vmapTracking", breakInfo.vmapTracking);
        }
        return cv;
    }

    public int getDbId() {
        return dbId;
    }

    public long getRefreshTime() {
        return refreshTime;
    }

    public void save() {

        if (getDbId() > 0) {
            // Only the update path refreshes modifyTime, which pushes the expiry a day past this
            // save. An insert keeps whatever modifyTime was set before.
            touchModifyTime();
            Uri uri = ContentUris.withAppendedId(VastAdColumns.VastAd.getContentUri(authority), getDbId());
            int num = resolver.update(uri, toContentValues(), null, null);
            // Logs when no row was updated, for example when the stored row has been deleted, but
            // does not fall back to an insert.
            if (num <= 0)
                CnCLogger.Log.error("Could not update advert details");
        }
        else {
            Uri row = resolver.insert(VastAdColumns.VastAd.getContentUri(authority), toContentValues());
            if (row != null) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.debug("insert " + row);
                // The new row id is taken from the second path segment of the returned URI, in the
                // same way as AdImpression.save.
                setDbId(Integer.parseInt(row.getPathSegments().get(1)));
            }
        }

    }

    /**
     * Overwrites every field including dbId, and requires breakInfo to be non-null. The three
     * flags are true only when their column holds exactly 1.
     */
    public void readFromCursor(Cursor c) {
        dbId = c.getInt(c.getColumnIndex("_id"));
        assetId = c.getInt(c.getColumnIndex("assetid"));
        adId = c.getString(c.getColumnIndex("adid"));
        sequence = c.getInt(c.getColumnIndex("seq"));
        adSystem = c.getString(c.getColumnIndex("adsystem"));
        title = c.getString(c.getColumnIndex("title"));
        description = c.getString(c.getColumnIndex("descript"));
        url = c.getString(c.getColumnIndex("url"));
        modifyTime = c.getLong(c.getColumnIndex("modifyTime"));
        refreshTime = c.getLong(c.getColumnIndex("refreshTime"));
        inactive = (c.getInt(c.getColumnIndex("inactive"))==1);
        breakInfo.setTimeOffset(c.getString(c.getColumnIndex("timeOffset")));
        breakInfo.setBreakType(c.getString(c.getColumnIndex("breakType")));
        breakInfo.setBreakId(c.getString(c.getColumnIndex("breakId")));
        breakInfo.setRepeatAfter(c.getString(c.getColumnIndex("repeatAfter")));
        breakInfo.setSourceId(c.getString(c.getColumnIndex("sourceId")));
        breakInfo.setAllowMulti(c.getInt(c.getColumnIndex("allowMulti"))==1);
        breakInfo.setFollowRedirects(c.getInt(c.getColumnIndex("followRedirects"))==1);
        breakInfo.setVmapTracking(c.getString(c.getColumnIndex("vmapTracking")));
    }

    /**
     * Passing null makes toContentValues omit all break columns.
     */
    public void setBreakInfo(AdBreakInfo adBreakInfo) {
        breakInfo = adBreakInfo;
    }

    public void setDbId(int id) {
        this.dbId = id;
    }

    public void touchModifyTime() {
        // Uses the same client elapsed clock as AdImpression's sentTime.
        modifyTime = new ClientBuilder().build().getElapsed();
    }

    public void setRefreshTime(long duration) {
        refreshTime = duration;
    }
}
