/*
 * Registers the device's push token with the backplane. postRequest adds the push flag to the
 * header flag. buildRequestBody marks the request cancelled when the push registration has no
 * token, and onResponse logs the outcome.
 */
package app.backplane;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPushRequest extends BackplaneRequest {
    @Override
    public Response postRequest(Context context, Bundle data) {
        this.flags = requestHeaderFlag | pushFlag;
        return super.postRequest(context, data);
    }

    @Override
    public JSONObject buildRequestBody(Context context, Bundle bundle) {
        JSONObject request = super.buildRequestBody(context, bundle);

        String token = pushRegistration.getPushToken(context);
        // TextUtils.isEmpty covers both a null and an empty token. The body is still returned
        // after cancelling.
        if (TextUtils.isEmpty(token)) {
            cancelled = true;
        }
        return request;
    }

    @Override
    public String getRequestName() {
        return "client/registerPush";
    }

    @Override
    public String getPath() {
        return "Subscriptions";
    }

    @Override
    public boolean onResponse(Context context, JSONObject response) {
        Bundle data = new Bundle();
        data.putBoolean("did_fail", !BackplaneRequest.isSuccess(response));
        if (BackplaneRequest.isSuccess(response)) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                try {
                    CnCLogger.Log.debug("backplane regpush Response: " + response.toString(1));
                } catch (JSONException e) {
                    CnCLogger.Log.error("json issue in request response", e);
                }
            }
        } else {
            // Failures are passed to logResult only when the base notRegistered flag is false.
            if (!notRegistered) {
                logResult(response, true);
            }
        }
        return true;
    }
}
