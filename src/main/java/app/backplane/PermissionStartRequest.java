/*
 * Asks the backplane whether an asset may start downloading and turns the reply into an
 * IAssetPermission. buildRequestBody sends the asset id, plus the uuid and asset_mad when they are
 * present. onResponse stores the result code. For accepted codes it builds the permission from the
 * response, and otherwise it uses a fixed fallback permission. isAllowed, getPermission and
 * getMappedResultCode read the state stored by onResponse, so they are meaningful only after a
 * response has been handled.
 */
package app.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.backplane.AssetPermissionResponse;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PermissionStartRequest extends BackplaneRequest {

    public final String assetId;
    public final String uuid;
    public final Integer assetMad;
    /**
     * Null until onResponse runs. It also keeps its previous value if building it from an accepted
     * response throws JSONException.
     */
    public IAssetPermission permission;
    public int resultCode;

    public PermissionStartRequest(String assetId, String uuid, Integer assetMad) {
        this.assetId = assetId;
        this.uuid = uuid;
        this.assetMad = assetMad;
    }

    @Override
    public Response postRequest(Context context, Bundle data) {
        this.flags = requestHeaderFlag;
        return super.postRequest(context, data);
    }

    @Override
    public JSONObject buildRequestBody(Context context, Bundle bundle) {
        JSONObject request = super.buildRequestBody(context, bundle);
        try {
            request.put("asset", assetId);
            if (uuid != null) {
                request.put("uuid", uuid);
            }
            // asset_mad is sent only when it is set and not negative. For example, -1 is left out.
            if (assetMad != null && assetMad >= 0) {
                request.put("asset_mad", assetMad);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    @Override
    public String getRequestName() {
        return "client/checkPermissionPreDownloadStart";
    }

    @Override
    public String getPath() {
        return "Subscriptions";
    }

    @Override
    public boolean onResponse(Context context, JSONObject response) {
        resultCode = BackplaneRequest.getResponseCode(response);
        if (isAcceptableCode(resultCode)) {
            try {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.debug("backplane permission start Response: " + response.toString(1));
                }
                permission = AssetPermissionResponse.create(response, resultCode);
            } catch (JSONException e) {
                CnCLogger.Log.error("json issue in request response", e);
            }
        } else {
            // Every code outside the accepted set gets the same fixed permission, with -2 and
            // Integer.MAX_VALUE in both limit arguments.
            permission = new AssetPermissionResponse(-2, Integer.MAX_VALUE, Integer.MAX_VALUE);
            logResult(response, true);
        }
        return true;
    }

    public final boolean isAcceptableCode(int code) {
        // Accepts 0, the four codes -61 to -64, and any positive code. Negative codes outside that
        // range fall through to the fallback permission.
        return code == 0 || code == -61
                || code == -62
                || code == -63
                || code == -64
                || code > 0;
    }

    public boolean isAllowed() {
        // Only code 0 counts as allowed, so accepted codes such as -61 or a positive value still
        // return false.
        return resultCode == 0;
    }

    public IAssetPermission getPermission() {
        return permission;
    }

    /**
     * Maps the result code: 0 and -61 to -64 are returned as they are, any code > 0 maps to -300
     * and any other code to -1.
     */
    public int getMappedResultCode() {
        int result;
        switch(this.resultCode) {
            case -64:
            case -63:
            case -62:
            case -61:
            {
                result = resultCode;
                break;
            }
            case 0: {
                result = resultCode;
                break;
            }
            default:{
                // Example: a resultCode of 7 maps to -300 and a resultCode of -5 maps to -1.
                if(this.resultCode > 0) result = -300;
                else result = -1;
                break;
            }
        }
        return result;
    }

}
