/*
 * Sends the id of a device to remove to the backplane and broadcasts the outcome to the client
 * message receiver. buildRequestBody cancels the request when the id is null or empty, and
 * otherwise adds it as device_id. onResponse fills a result Bundle with the failure flag, code and
 * text plus callback type 7. On success it converts the returned devices array through
 * parseDevices and parseDevice, flagging the entry whose id equals this device's own identity. The
 * broadcast is sent on both success and failure.
 */
package app.backplane;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.backplane.Device;
import com.briridor.virtuososdk.client.IBackplaneDevice;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class encapsulates the deregister device request for the backplane.
 *
 */
public class DeregisterDeviceRequest extends BackplaneRequest {

	public final String deviceId;

	public DeregisterDeviceRequest(String deviceId) {
		this.deviceId = deviceId;
	}

	@Override
	public Response postRequest(Context context, Bundle b){
		flags = requestHeaderFlag;
		return super.postRequest(context, b);
	}

	@Override
	public JSONObject buildRequestBody(Context context, Bundle b){
		JSONObject data = super.buildRequestBody(context, b);

		if(TextUtils.isEmpty(deviceId)){
			// With a null or empty id there is nothing to deregister, so the request is cancelled
			// and the body is returned without device_id.
			cancelled = true;
		}else {
			try {
				data.put("device_id", deviceId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return data;
	}

	@Override
	public String getRequestName() {
		return "client/deregisterDevice";
	}

	@Override
	public String getPath() {
		return "Analytics";
	}

	@Override
	public boolean onResponse(Context context, JSONObject withResponse){
		
		Bundle returnData = new Bundle();
		returnData.putBoolean("did_fail", !isSuccess(withResponse));
		returnData.putInt("failure_reason_code", getResponseCode(withResponse));
		returnData.putString("failure_reason", getResponseString(withResponse));
		returnData.putInt("backplane_callback_type", 7);
		if (isSuccess(withResponse)){
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				try {
					CnCLogger.Log.debug("backplane deregdevice Response: " + withResponse.toString(1));
				} catch (JSONException e) {
					CnCLogger.Log.warn("json issue in request response", e);
				}
			// Only a successful response attaches the device array; a failed one is broadcast
			// without it.
			IBackplaneDevice[] devices = parseDevices(context, withResponse);
			returnData.putParcelableArray("backplane_device_array", devices);
		} else {
			logResult(withResponse, true);
		}
		
		broadcastAction(context, "virtuoso.intent.action.ACTION_BACKPLANE_DEVICE_UNREGISTERED", returnData, VirtuosoContentBox.ClientMessageReceiver.class);
		

		return true;

	}

	public final IBackplaneDevice parseDevice(Context context, JSONObject deviceJSON){
		if(deviceJSON == null){
			return null;
		}
		Device device = new Device(deviceJSON);
		// The entry for this device itself
		if (device.getDeviceId().equals(identity.getDeviceId())) {
			device.markCurrentDevice();
		}
		return device;
	}

	public final IBackplaneDevice[] parseDevices(Context context, JSONObject withResponse){
		IBackplaneDevice[] out = null;
		if(withResponse != null && withResponse.has("devices")){
			JSONArray deviceJSONData = withResponse.optJSONArray("devices");
			if(deviceJSONData != null){
				// The result has one slot per JSON entry: three entries give three slots. An entry
				// that is not an object yields a null slot, because parseDevice returns null for
				// it.
				out = new IBackplaneDevice[deviceJSONData.length()];
				for (int i = 0 ; i < out.length ; i++){
					out[i] = parseDevice(context, deviceJSONData.optJSONObject(i));
				}
			}
		}
		// A missing or non-array devices value gives an empty array, so callers never receive null
		// from this method.
		if(out == null){
			out = new IBackplaneDevice[]{};
		}
		return out;
	}
}
