/*
 * Sends the unregister-push call on the Subscriptions path with only the header flag set. The
 * response handler logs the full JSON at debug level on success and logs the result otherwise. It
 * returns true whatever the outcome.
 */
package app.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UnregisterPushRequest extends BackplaneRequest 
{   
    @Override
    public String getRequestName()
    {
        return "client/unregisterPush";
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

        if (success)
        {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                try 
                {
                    CnCLogger.Log.debug("backplane unregisterPush Response: " + json.toString(1));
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
        }
        return true;
    }
	
	/** 
	 * Set the headerFlag before posting the request
	 * @param context A context
	 * @return the http response
	 */
	@Override
	public Response postRequest(Context context,Bundle options)
	{
		// Only the header flag is set; asset and push data are not requested.
		flags = BackplaneRequest.requestHeaderFlag;
		return super.postRequest(context, options);
	}
}
