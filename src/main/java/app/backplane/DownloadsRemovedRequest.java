/*
 * Reports removed downloads to the backplane and then clears the local queue of those reports.
 * buildRequestBody calls loadDownloadsRemoved, which reads every row of the removed-downloads
 * store and records the highest row id in lastId. The rows go into the request as a plain "assets"
 * id list and an "assets_detailed" list of asset and uuid pairs. When the server reports success,
 * onResponse deletes only the rows up to lastId, so the request body must be built before the
 * response is handled.
 */
package app.backplane;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.backplane.store.DremovedColumns;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadsRemovedRequest extends BackplaneRequest {

    /**
     * Highest _id read from the store, and the upper bound for the delete after a successful post.
     * It starts at -1, meaning no row was read, and is never lowered, so it carries over if this
     * instance is reused.
     */
    public int lastId = -1;

    @Override
    public Response postRequest(Context context, Bundle data) {
        // Only the request header flag is set for this request.
        this.flags = requestHeaderFlag;
        return super.postRequest(context, data);
    }

    @Override
    public JSONObject buildRequestBody(Context context, Bundle bundle) {
        JSONObject request = super.buildRequestBody(context, bundle);
        // Inject the deleted assets data
        JSONObject assets = loadDownloadsRemoved(context);
        try {
            // If the query in loadDownloadsRemoved threw, the returned object has no "assets" key,
            // so get throws JSONException and the catch below cancels the request.
            JSONArray dremoved = (JSONArray) assets.get("assets");
            JSONArray dremoveddetailed = (JSONArray) assets.get("assets_detailed");
            // With no removed rows there is nothing to report, so the request is marked cancelled
            // rather than sent with an empty list.
            if (dremoved.length() == 0) {
                cancelled = true;
            } else {
                request.put("assets", dremoved);
                request.put("assets_detailed", dremoveddetailed);
            }
        } catch (JSONException e) {
            CnCLogger.Log.error(DownloadsRemovedRequest.class.getName(), "could not add assets", e);
            cancelled = true;
        }
        return request;
    }

    @Override
    public String getRequestName() {
        return "client/downloadsRemoved";
    }

    @Override
    public String getPath() {
        return "Subscriptions";
    }

    @Override
    public boolean onResponse(Context context, JSONObject response) {
        if (BackplaneRequest.isSuccess(response)) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                try {
                    CnCLogger.Log.debug("backplane downloads removed Response: " + response.toString(1));
                } catch (JSONException e) {
                    CnCLogger.Log.error("json issue in request response", e);
                }
            }
            // A lastId of -1 means no rows were read for this request, so nothing is deleted.
            if (lastId > -1) {
                try {
                    // Deleting by _id <= lastId rather than clearing the table keeps rows inserted
                    // after the read. For example, if rows 3, 5 and 9 were sent, lastId is 9, and
                    // a row 10 added meanwhile is kept for the next request.
                    int count = context.getContentResolver().delete(DremovedColumns.dremovedUri(packageName),
                            "_id<= ?", new String[]{"" + lastId});
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.debug(DownloadsRemovedRequest.class.getName(), "Removed " + count
                                + " outstanding assets");
                    }
                } catch (Exception e) {
                    CnCLogger.Log.error(DownloadsRemovedRequest.class.getName(), "Could not remove assets", e);
                }
            }
        } else {
            logResult(response, true);
        }
        // True is returned whether or not the server reported success.
        return true;
    }

    public final JSONObject loadDownloadsRemoved(Context context) {
        JSONObject remove = new JSONObject();
        JSONArray assets = new JSONArray();
        JSONArray assetsDetailed = new JSONArray();

        Cursor c = null;
        try {
            c = context.getContentResolver().query(DremovedColumns.dremovedUri(packageName), null, null, null, null);
            int idCol = c.getColumnIndex("_id");
            int assetIdCol = c.getColumnIndex("assetId");
            int uuidCol = c.getColumnIndex("uuid");
            if (c != null) {
                while (c.moveToNext()) {
                    // Each row adds its asset id to "assets" and an asset and uuid object to
                    // "assets_detailed", so the two arrays stay in the same order and have the
                    // same length.
                    int id = c.getInt(idCol);
                    String assetId = c.getString(assetIdCol);
                    String uuid = c.getString(uuidCol);
                    if (id > lastId) {
                        lastId = id;
                    }
                    // Add an asset to be posted with the json request
                    assets.put(assetId);
                    JSONObject detailed = new JSONObject();
                    detailed.put("asset", assetId);
                    detailed.put("uuid", uuid);
                    assetsDetailed.put(detailed);
                }
            }
            // Both keys are added only after the whole cursor has been read, so any exception
            // leaves the returned object without them.
            remove.put("assets", assets);
            remove.put("assets_detailed", assetsDetailed);
        } catch (Exception e) {
            CnCLogger.Log.error(DownloadsRemovedRequest.class.getName(), "Could not process outstanding downloads removed.", e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.debug(DownloadsRemovedRequest.class.getName(), "Retrieved " + assets.length() + " outstanding assets");
        }
        return remove;
    }
}
