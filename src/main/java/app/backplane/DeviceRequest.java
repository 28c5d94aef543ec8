/*
 * One request class serves three device calls on the same client/device endpoint, chosen by mode:
 * setting the nickname, changing download settings and fetching the device list. postRequest adds
 * a mode-specific header flag to requestHeaderFlag before the superclass sends the request. For
 * the nickname and download-settings modes, onResponse builds a result Bundle, parses the device
 * data and broadcasts a completion action. The fetch mode is used through fetchDeviceList, which
 * sends the request, parses the returned JSON itself and leaves onResponse with no broadcast.
 */
package app.backplane;

import android.content.Context;
import android.os.Bundle;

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
 * This class encapsulates the device requests for the backplane: setting the device name,
 * enabling download and fetching the device list.
 *
 */
public class DeviceRequest extends BackplaneRequest {

	/**
	 * These are the mode values passed to the constructor. A value outside 0 to 2 adds no extra
	 * header flag and ends onResponse without a broadcast.
	 */
	private final static int M_DEV_CALLS_FETCH_DEVICES = 2;

	private final static int M_DEV_CALLS_SET_NICKNAME = 0;
	private final static int M_DEV_CALLS_SET_CHECK_POLICY = 1;

		
	//-- Selects which device call this request makes
	public int mode;

	public DeviceRequest(int mode) {
		this.mode = mode;
	}

	@Override
	public Response postRequest(Context context, Bundle b){
		// Flags are reset to the base value on every post, so flags from an earlier post of this
		// instance are not kept. The mode then ORs in at most one extra flag.
		flags = requestHeaderFlag;

		if (mode==M_DEV_CALLS_SET_NICKNAME) {
			flags |= nickNameFlag;
		}
		if (mode==M_DEV_CALLS_SET_CHECK_POLICY){
			flags |= downloadSettingsFlag;
		}

		return super.postRequest(context, b);
	}

	@Override
	public String getRequestName() {
		return "client/device";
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
		String actionToBroadcast = "";
		if (isSuccess(withResponse)){
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				try {
					CnCLogger.Log.debug("backplane Device Response: " + withResponse.toString(1));
				} catch (JSONException e) {
					CnCLogger.Log.warn("json issue in request response", e);
				}
		}


		// The failure details are already in the Bundle, so the nickname and download-settings
		// branches broadcast even when isSuccess is false. Parsing then works on whatever the
		// failed response holds.
		switch (mode) {
		case M_DEV_CALLS_SET_NICKNAME:
			returnData.putInt("backplane_callback_type", 5);
			// A null response, or one without a device_information object, puts a null device in
			// the Bundle.
			IBackplaneDevice device = parseDevice(context, withResponse != null ? withResponse.optJSONObject("device_information") : null );
			
			returnData.putParcelable("backplane_device", device);
			actionToBroadcast = "virtuoso.intent.action.BACKPLANE_DEVICE_NICKNAME_COMPLETE";
			
			break;
		case M_DEV_CALLS_FETCH_DEVICES:
			// The fetch mode broadcasts nothing, because fetchDeviceList reads the result itself.
			return true;
		case M_DEV_CALLS_SET_CHECK_POLICY:
			returnData.putInt("backplane_callback_type", 6);
			
			//-- parse the response and return the result in an array
			returnData.putParcelableArray("backplane_device_array", parseDevices(context, withResponse));
			actionToBroadcast = "virtuoso.intent.action.BACKPLANE_DEVICE_ENABLE_DOWNLOAD_COMPLETE";
			
			break;
		default:
			return true;
		}
		//-- Broadcast the response
		broadcastAction(context, actionToBroadcast, returnData, VirtuosoContentBox.ClientMessageReceiver.class);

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
				out = new IBackplaneDevice[deviceJSONData.length()];
				for (int i = 0 ; i < out.length ; i++){
					out[i] = parseDevice(context, deviceJSONData.optJSONObject(i));
				}
			}
		}
		if(out == null){
			out = new IBackplaneDevice[]{};
		}
		return out;		
	}	

	public static IBackplaneDevice[] fetchDeviceList(Context context, String path){
		DeviceRequest request = new DeviceRequest(M_DEV_CALLS_FETCH_DEVICES);
		JSONObject output = request.sendRequest(context, new Bundle());
		// If sendRequest returns null output, parseDevices returns an empty array rather than
		// null.
		return request.parseDevices(context, output);
	}
}
