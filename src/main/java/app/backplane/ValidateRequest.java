/*
 * Sends the validate call on the Subscriptions path with trusted-clock checking turned off. Every
 * reply ends in a BACKPLANE_VALIDATION_COMPLETE broadcast to the client receiver, with callback
 * type 3 and the server's code and message. A failure first sends a separate
 * BACKPLANE_REGISTRATION_COMPLETE broadcast to the service receiver, carrying failure code 5,
 * callback type 2 and a remote flag set to false.
 */
package app.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs a validate request to the back plane.  
 */
public class ValidateRequest extends BackplaneRequest 
{
    public ValidateRequest()
    {
    	super();
    	// Inherited switch; unlike sync, this reply never feeds the trusted clock.
    	checkTrustedClock=false;
    }

    @Override
    public String getRequestName()
    {
        return "client/validate";
    }
    
    @Override
    public String getPath()
    {
        return "Subscriptions";
    }

	@Override
	public boolean onResponse(Context context, JSONObject json) 
	{
		boolean success = isSuccess(json);
 
        Bundle rxData = new Bundle();
        rxData.putBoolean("did_fail", !success);
        rxData.putInt("failure_reason_code", getResponseCode(json));
        rxData.putString("failure_reason", getResponseString(json));
        rxData.putInt("backplane_callback_type", 3);

        if (success) 
        {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                try 
                {
                    CnCLogger.Log.debug("backplane validate Response: " + json.toString(1));
                }
                catch (JSONException e) 
                {
                    CnCLogger.Log.error("json issue in request response",e);
                }
            }
        } 
        else
        {
        	logResult(json, true);
        	// This failure notice goes only to the service receiver. It is sent before the
        	// validation broadcast below.
        	Bundle remoteWipe = new Bundle();
        	remoteWipe.putBoolean("did_fail", true);
        	remoteWipe.putInt("failure_reason_code", 5);
        	remoteWipe.putBoolean("virtuoso.intent.action.BACKPLANE_REMOTE_WIPE.remote", false);
            remoteWipe.putInt("backplane_callback_type", 2);
            broadcastAction(context, "virtuoso.intent.action.BACKPLANE_REGISTRATION_COMPLETE", remoteWipe,
                    VirtuosoService.ServiceMessageReceiver.class);
        }
        // Sent for success and failure alike; did_fail tells them apart.
        broadcastAction(context, "virtuoso.intent.action.BACKPLANE_VALIDATION_COMPLETE", rxData,
                VirtuosoContentBox.ClientMessageReceiver.class);
        return true;
	}
	

	/** 
	 * Set the headerFlag before posting the request
	 * @param context A context
	 * @return the http response
	 */
	@Override
	public Response postRequest(Context context, Bundle options)
	{
		// Requests the header and push sections, but not assets.
		flags = BackplaneRequest.requestHeaderFlag | BackplaneRequest.pushFlag;
        return super.postRequest(context, options);
	}
}
