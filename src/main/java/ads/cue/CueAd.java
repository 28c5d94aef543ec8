/*
 * Ad record for one server-side cue ad, stored as a database row through its DaiSegment base:
 * toContentValues writes the fields and readFromCursor reads them back under the same column
 * names. Times and durations are kept in milliseconds. setDocumentDetails copies the document-wide
 * details (break id, error, offsets, multi flag) onto each ad, so any single stored row can
 * rebuild its package. The two offsets share one JSON text column, timeOffset.
 */
package ads.cue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import app.ads.impression.DaiSegment;
import app.backplane.store.VastAdColumns;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class CueAd extends DaiSegment{

    public long startTime;
    public long duration;
    public long contentOffset;
    public long totalOffset;
    public String breakId;
    public String sourceId;
    public boolean allowMulti;
    public String error;
    public String mimeType;
    public int priority;

    /**
     * The cursor must already sit on a row that has every column readFromCursor asks for.
     */
    public CueAd(Cursor cursor) {
        this();
        readFromCursor(cursor);
    }
    public CueAd()
    {
        // empty constructor
    }

    public CueAd(String id, int rank, String title, String url, String mimeType,String asset, String sourceId, String breakId, double start, double duration)
    {
        this();
        this.adId = id;
        this.sequence = rank;
        this.title = title;
        this.url = url;
        this.mimeType = mimeType;
        // Only an all-digit asset string is parsed: null or "abc" leaves 0, and "0042" becomes 42.
        // A digit string beyond int range makes parseInt throw NumberFormatException.
        this.assetId = asset != null && asset.matches("\\d+") ? Integer.parseInt(asset) : 0;
        this.sourceId = sourceId;
        // The break id goes to the inherited breakInfo, and the breakId field stays unset until
        // setDocumentDetails runs.
        breakInfo.setBreakId(breakId);
        // Seconds become rounded milliseconds, so a start of 12.3456 gives 12346.
        this.startTime = Math.round(start * 1000.0);
        this.duration = Math.round(duration * 1000.0);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("startTime", startTime);
        values.put("duration", duration);
        values.put("breakId", breakId);
        values.put("error", error);
        values.put("allowMulti", allowMulti);
        values.put("sourceId", sourceId);
        try {
            JSONObject offsetData = new JSONObject();
            offsetData.put("total", totalOffset);
            offsetData.put("content", contentOffset);
            // Both offsets are stored in one column as {"total":…,"content":…}. If encoding fails,
            // that column is left out and the other values are still returned.
            values.put("timeOffset", offsetData.toString());
        }
        catch (JSONException e) {
            CnCLogger.Log.warn("Could not encode dai document details for server ad: " + e.getMessage());
        }
        return values;
    }

    @Override
    public void readFromCursor(Cursor cursor) {
        super.readFromCursor(cursor);
        startTime = cursor.getLong(cursor.getColumnIndex("startTime"));
        duration = cursor.getLong(cursor.getColumnIndex("duration"));
        breakId = cursor.getString(cursor.getColumnIndex("breakId"));
        error = cursor.getString(cursor.getColumnIndex("error"));
        // SQLite stores booleans as 0 or 1, so only 1 reads back as true.
        allowMulti = cursor.getInt(cursor.getColumnIndex("allowMulti")) == 1;
        sourceId = cursor.getString(cursor.getColumnIndex("sourceId"));
        String offsetString = cursor.getString(cursor.getColumnIndex("timeOffset"));
        try {
            JSONObject offsetData = new JSONObject(offsetString);
            // A missing key reads as 0. Text that is not valid JSON is logged, and both offsets
            // keep their current values.
            totalOffset = offsetData.optLong("total", 0);
            contentOffset = offsetData.optLong("content", 0);
        }
        catch (JSONException e)
        {
            CnCLogger.Log.warn("Could not fetch dai document details from server ad: " + e.getMessage());
        }
    }

    public void removeFromDatabase() {
        //do db cleanup
        if (getDbId() > 0) {
            int ret;
            CnCLogger log = CnCLogger.Log;
            if (log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                log.debug("Deleting id " + getDbId());
            }
            ret = resolver.delete(ContentUris.withAppendedId(VastAdColumns.VastAd.getContentUri(authority), getDbId()), null, null);
            // A deleted-row count other than one is only logged, and no error reaches the caller.
            if (ret != 1) {
                log.warn("Deleted " + ret + " rows");
            }
        }
    }

    public long getContentOffset()
    {
        return contentOffset;
    }

    public long getAdDuration()
    {
        return duration;
    }

    public String getAssetId()
    {
        // An asset id that was not numeric comes back here as "0".
        return String.valueOf(assetId);
    }

    public String getSourceId()
    {
        return sourceId;
    }

    public long getAdStartTime()
    {
        return startTime;
    }

    public String getBreakId()
    {
        return breakId;
    }

    public long getTotalOffset()
    {
        return totalOffset;
    }

    public String getError()
    {
        return error;
    }

    public boolean isMultiAllowed()
    {
        return allowMulti;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    /**
     * CuePackage.refreshAds calls this just before save, so every stored ad carries the package's
     * details.
     */
    public void setDocumentDetails(String breakId, String error, long total, long content, boolean multi)
    {
        this.breakId = breakId;
        this.error = error;
        totalOffset = total;
        contentOffset = content;
        allowMulti = multi;
    }
}
