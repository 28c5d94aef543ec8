/*
 * Collects locally stored asset-viewed rows from the app's content provider, posts them to the
 * backplane and, once the server reports success, deletes the rows it sent. buildRequestBody calls
 * queryOutstandingAssets, which turns each row into an asset/uuid JSON object and records the
 * highest _id read in maxAssetRowId. onResponse later uses that value as the delete bound, so the
 * query must run on the same instance before the response is handled. With no rows to send, the
 * request is marked cancelled.
 */
package app.backplane;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.backplane.store.AssetsViewedTable;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class encapsulates the log assets viewed request for the backplane.
 *
 */
public class AssetsViewedRequest extends BackplaneRequest {

	/**
	 * Highest _id read by queryOutstandingAssets. At -1 nothing has been read, and onResponse
	 * skips the delete. The query only raises this value and never lowers it.
	 */
	public int maxAssetRowId = -1;

	@Override
	public Response postRequest(Context context, Bundle b){
		flags = requestHeaderFlag;
		return super.postRequest(context, b);
	}

	@Override
	public JSONObject buildRequestBody(Context context, Bundle b){
		JSONObject data = super.buildRequestBody(context, b);
		JSONArray array = queryOutstandingAssets(context);
		// Only a successful put returns early. An empty list, or a put that throws, falls through
		// to the cancel below.
		if(array.length() != 0){
			try {
				data.put("completion_list", array);
				return data;
			} catch (JSONException e) {
				CnCLogger.Log.warn("could not add assets", e);
			}
		}
		// Nothing to send: cancel the request
		cancelled = true;
		return data;
	}
	
	@Override
	public String getRequestName() {
		return "client/logAssetsViewed";
	}

	@Override
	public String getPath() {
		return "Subscriptions";
	}

	@Override
	public boolean onResponse(Context context, JSONObject withResponse){
		if (isSuccess(withResponse)){
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				try {
					CnCLogger.Log.debug("backplane assets viewed Response: " + withResponse.toString(1));
				} catch (JSONException e) {
					CnCLogger.Log.warn("json issue in request response", e);
				}
			if (maxAssetRowId > -1) {
				try {
					// Deletes by bound rather than by listing ids. If the query read ids 3, 5 and
					// 9, the bound is 9 and every row with _id up to 9 is removed, while rows with
					// a larger _id stay for the next request.
					int deleted = context.getContentResolver().delete(AssetsViewedTable.contentUri(packageName), "_id<= ?", new String[]{ maxAssetRowId + "" });
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug(AssetsViewedRequest.class.getName(), "Removed " + deleted + " outstanding assets viewed");
				} catch (Exception e){
					CnCLogger.Log.warn(AssetsViewedRequest.class.getName(), "Could not remove assets viewed", e);
				}
			}
		} else {
			logResult(withResponse, true);
		}
		
		return true;
	}

	/*
	 * Retrieves outstanding asset viewed statuses from the App's
	 * content provider and returns as a JSON array for build request
	 */
	public final JSONArray queryOutstandingAssets(Context context){
		JSONArray assetList = new JSONArray();
		Cursor cursor = null;
		try{
			cursor = context.getContentResolver().query(AssetsViewedTable.contentUri(packageName), null, null, null, null);

			int gA_idColumn = cursor.getColumnIndex("_id");
			int gA_assetColumn = cursor.getColumnIndex("assetId");
			int gA_uuidColumn = cursor.getColumnIndex("uuid");

			if (cursor != null){
				int gAId;
				String assetId;
				String authId;
				while(cursor.moveToNext()){
					gAId = cursor.getInt(gA_idColumn);
					assetId = cursor.getString(gA_assetColumn);
					authId = cursor.getString(gA_uuidColumn);

					// The maximum is tracked while copying, so the delete bound matches exactly
					// the rows placed in the completion list.
					if (gAId > maxAssetRowId) {
						maxAssetRowId = gAId;
					}

					JSONObject object = new JSONObject();
					object.put("asset", assetId);
					object.put("uuid", authId);
					assetList.put(object);
				}
			}
		} catch (Exception e){
			CnCLogger.Log.warn(AssetsViewedRequest.class.getName(), "Could not process outstanding assets viewed.", e);
		} finally {
			if (cursor != null){
				if (!cursor.isClosed()){
					cursor.close();
				}
			}
		}

		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.debug(AssetsViewedRequest.class.getName(), "Retrieved " + assetList.length() + " outstanding assets viewed");
		return assetList;
	}
}
