/*
 * Tells the backplane that downloads have completed, so their permissions can be checked, and
 * clears the local queue of such completions once the server accepts them. There are two modes.
 * With no assetId, loadOutstandingAssets reads every queued row from the completion store and
 * tracks the highest row id in lastAssetId, and a successful response deletes those rows. With an
 * assetId, a single entry built from the constructor arguments is sent, lastAssetId stays -1 and
 * nothing is deleted. onResponse stores the result code, and shouldRetry reads it.
 */
package app.backplane;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.backplane.store.DendColumns;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionEndRequest extends BackplaneRequest {

    public final String assetId;
    public final String uuid;
    public final String reason;
    /**
     * Highest _id read from the store. It stays at -1 in single-asset mode, which turns off the
     * delete in onResponse.
     */
    public int lastAssetId = -1;
    public int resultCode;

    public PermissionEndRequest() {
        // The no-argument form selects store mode, because assetId is null.
        this(null, null, null);
    }

    public PermissionEndRequest(String assetId, String uuid, String reason) {
        this.assetId = assetId;
        this.uuid = uuid;
        // The reason is stored in upper case, so "expired" is sent as "EXPIRED".
        this.reason = reason != null ? reason.toUpperCase() : null;
    }

    @Override
    public Response postRequest(Context context, Bundle data) {
        this.flags = requestHeaderFlag;
        return super.postRequest(context, data);
    }

    @Override
    public JSONObject buildRequestBody(Context context, Bundle bundle) {
        JSONObject request = super.buildRequestBody(context, bundle);
        // Inject the outstanding completions
        JSONArray completions = loadOutstandingAssets(context);
        // Nothing to report, in either mode, cancels the request. An exception while building the
        // entries also leaves the array empty.
        if (completions.length() == 0) {
            cancelled = true;
        } else {
            try {
                request.put("completion_list", completions);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return request;
    }

    @Override
    public String getRequestName() {
        return "client/checkPermissionOnDownloadComplete";
    }

    @Override
    public String getPath() {
        return "Subscriptions";
    }

    @Override
    public boolean onResponse(Context context, JSONObject response) {
        // The result code is stored before the success check, so shouldRetry sees failures as well
        // as successes.
        resultCode = BackplaneRequest.getResponseCode(response);
        if (BackplaneRequest.isSuccess(response)) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                try {
                    CnCLogger.Log.debug("backplane permission end Response: " + response.toString(1));
                } catch (JSONException e) {
                    CnCLogger.Log.error("json issue in request response", e);
                }
            }
            if (lastAssetId > -1) {
                try {
                    // Rows with _id up to lastAssetId are deleted, so completions queued after the
                    // read remain for a later request.
                    int count = context.getContentResolver().delete(DendColumns.dendUri(packageName),
                            "_id<= ?", new String[]{"" + lastAssetId});
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.debug(PermissionEndRequest.class.getName(), "Removed " + count
                                + " outstanding assets");
                    }
                } catch (Exception e) {
                    CnCLogger.Log.error(PermissionEndRequest.class.getName(), "Could not remove assets", e);
                }
            }
        } else {
            logResult(response, true);
        }
        return true;
    }

    public final JSONArray loadOutstandingAssets(Context context) {
        JSONArray assets = new JSONArray();
        if (assetId == null) {
            Cursor c = null;
            try {
                c = context.getContentResolver().query(DendColumns.dendUri(packageName), null, null, null, null);
                if (c != null) {
                    int assetIdCol = c.getColumnIndex("assetId");
                    int uuidIdCol = c.getColumnIndex("uuid");
                    int reasonCol = c.getColumnIndex("reason");
                    int idCol = c.getColumnIndex("_id");
                    // Each row contributes asset, uuid and reason, and the highest _id seen is
                    // remembered for the delete after a successful response.
                    while (c.moveToNext()) {
                        JSONObject asset = new JSONObject();
                        asset.put("asset", c.getString(assetIdCol));
                        asset.put("uuid", c.getString(uuidIdCol));
                        asset.put("reason", c.getString(reasonCol));
                        int id = c.getInt(idCol);
                        if (id > lastAssetId) {
                            lastAssetId = id;
                        }
                        // Add an asset to be posted with the json request
                        assets.put(asset);
                    }
                }
            } catch (Exception e) {
                CnCLogger.Log.error(PermissionEndRequest.class.getName(), "Could not process outstanding downloads end.", e);
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        } else {
            try {
                JSONObject asset = new JSONObject();
                asset.put("asset", assetId);
                // The uuid key is left out when uuid is null, but reason is always put.
                // JSONObject.put with a null value removes the key instead of adding it.
                if (uuid != null) {
                    asset.put("uuid", uuid);
                }
                asset.put("reason", reason);
                // Add an asset to be posted with the json request
                assets.put(asset);
            } catch (Exception e) {
                CnCLogger.Log.error(PermissionEndRequest.class.getName(), "Could not process outstanding downloads end.", e);
            }
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.debug(PermissionEndRequest.class.getName(), "Retrieved " + assets.length() + " outstanding assets");
        }
        return assets;
    }

    public boolean shouldRetry() {
        // Only codes 0, -61, -62 and -64 ask for a retry. The default before any response is 0,
        // which also returns true.
        return resultCode == 0
                || resultCode == -61
                || resultCode == -62
                || resultCode == -64;
    }
}
