/*
 * Registers or deregisters the device with the backplane and applies the local results. The
 * constructor fixes the direction and the remote-wipe mode, and turns off the base trusted-clock
 * check. A successful registration broadcasts completion to the service receiver. A successful
 * deregistration clears queued events and the download queue, reconfigures the queue, resets
 * identity, zeroes the cell quota used, and then broadcasts either a remote kill or an
 * unregistration. A failed plain deregistration still broadcasts the unregistration, with did_fail
 * set.
 */
package app.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.download.api.VirtuosoEventQueue;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterRequest extends BackplaneRequest {

    public final VirtuosoEventQueue backplaneStore;
    public boolean register = true;
    public boolean remoteWipe = true;

    public RegisterRequest(boolean register, boolean remoteWipe) {
        this.register = register;
        this.remoteWipe = remoteWipe;
        // This request is sent without the base trusted-clock check.
        this.checkTrustedClock = false;
        backplaneStore = CommonUtil.getDiModule().getEventQueue();
    }

    @Override
    public Response postRequest(Context context, Bundle data) {
        // Registration sends the most header data of the requests here: the header, nickname,
        // download settings and push flags.
        this.flags = requestHeaderFlag | nickNameFlag | downloadSettingsFlag | pushFlag;
        return super.postRequest(context, data);
    }

    @Override
    public JSONObject buildRequestBody(Context context, Bundle bundle) {
        JSONObject request = super.buildRequestBody(context, bundle);
        try {
            request.put("action", register ? "register" : "deregister");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    @Override
    public String getRequestName() {
        return "client/register";
    }

    @Override
    public String getPath() {
        return "Analytics";
    }

    @Override
    public boolean onResponse(Context context, JSONObject response) {
        Bundle data = new Bundle();
        data.putBoolean("did_fail", !BackplaneRequest.isSuccess(response));
        data.putInt("failure_reason_code", BackplaneRequest.getResponseCode(response));
        data.putBoolean("virtuoso.intent.action.BACKPLANE_REMOTE_WIPE.remote", remoteWipe);
        // The callback type is 2 for register and 4 for deregister, so receivers can tell the two
        // apart.
        data.putInt("backplane_callback_type", register ? 2 : 4);
        if (BackplaneRequest.isSuccess(response)) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                try {
                    CnCLogger.Log.debug("backplane reg Response: " + response.toString(1));
                } catch (JSONException e) {
                    CnCLogger.Log.error("json issue in request response", e);
                }
            }
            if (!register) {
                backplaneStore.clearEvents();
                assetRepository.getQueue2().clearQueue();
                assetRepository.configureQueue(false, true);

                // The identity version is set to -1 after a remote wipe and to -2 after a plain
                // deregistration, then the identity is reset.
                identity
                        .setVersion(remoteWipe ? -1 : -2).reset();
                registrationStore.putSetting("cell_quota_used", "0");

                // A remote wipe sends the kill action without extras, while a plain deregistration
                // sends the unregistration action with the status bundle.
                if (remoteWipe) {
                    CommonUtil.BroadcastUtil.sendActionBroadcast(packageName + ".virtuoso.intent.action.REMOTE_KILL", VirtuosoContentBox.ClientMessageReceiver.class);

                } else {

                    CommonUtil.BroadcastUtil.sendBroadcastWithExtras(packageName + ".virtuoso.intent.action.DEVICE_UNREGISTRATION", data,VirtuosoContentBox.ClientMessageReceiver.class);
                }
            } else {
                broadcastAction(context, "virtuoso.intent.action.BACKPLANE_REGISTRATION_COMPLETE", data, VirtuosoService.ServiceMessageReceiver.class);

            }
        } else {

            // Only a plain deregistration is reported on failure. A failed registration or remote
            // wipe is only logged.
            if(!register && !remoteWipe){
                CommonUtil.BroadcastUtil.sendBroadcastWithExtras(packageName + ".virtuoso.intent.action.DEVICE_UNREGISTRATION", data,VirtuosoContentBox.ClientMessageReceiver.class);
            }
            logResult(response, true);
        }
        return true;
    }
}
