/*
 * Posts the event records held in a VirtuosoEventQueue to the backplane in one "events" array.
 * buildRequestBody delegates to buildEventsArray, which converts each record to JSON. It also
 * tracks the largest numeric data type seen in lastEventId and marks the request cancelled when
 * the queue is empty. onResponse logs the outcome and sends failure details to logResult only for
 * codes -8 and -9.
 */
package app.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoEvent;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.download.api.VirtuosoEventQueue;

import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the queued event records to the backplane as one batch.
 */
public class LogEventsRequest extends BackplaneRequest {
    public final VirtuosoEventQueue eventSource;
    /**
     * Reset to -1 on each build, then raised to the largest parsed data type among the records
     * sent.
     */
    public int lastEventId;

    public LogEventsRequest(VirtuosoEventQueue backplaneStore) {
        eventSource = backplaneStore;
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
            // If adding the array fails, the stack trace is printed and the request is returned
            // without an "events" key.
            request.put("events", buildEventsArray(context, packageName));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    @Override
    public String getRequestName() {
        return "client/logevents";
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
        if (BackplaneRequest.isSuccess(response)) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                try {
                    CnCLogger.Log.debug("backplane event Response: " + response.toString(1));
                } catch (JSONException e) {
                    CnCLogger.Log.error("json issue in request response", e);
                }
            }
        } else {
            int code = BackplaneRequest.getResponseCode(response);
            // Failures other than -8 and -9 are not passed to logResult.
            if (-8 == code
                    || -9 == code) {
                logResult(response, true);
            }
        }
        return true;
    }

    public final JSONArray buildEventsArray(Context context, String packageName) {
        JSONArray root = new JSONArray();
        List<IVirtuosoEvent> eventRecords = eventSource.getEvents();
        lastEventId = -1;
        if (eventRecords.size() == 0) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.debug("Skipping logevents backplane call, no events to send");
            }
            // The request is marked cancelled, but the empty array is still built and returned.
            cancelled = true;
        }
        for (IVirtuosoEvent record : eventRecords) {
            // The cast assumes every record is a VirtuosoEvent, so another IVirtuosoEvent
            // implementation would throw ClassCastException here.
            root.put(((VirtuosoEvent)record).toJson());
            // The data type string must parse as an int, or NumberFormatException leaves this
            // method.
            int id = Integer.parseInt(record.getDataType());
            if (id > lastEventId) {
                lastEventId = id;
            }
        }
        return root;
    }
}
