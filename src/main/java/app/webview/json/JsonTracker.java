package app.webview.json;

import org.json.JSONException;

/**
 * Interface for tracking. Any parameters must be
 * compressed into a JSON string by the caller, for parsing
 * by the callee.
 *
 */
public interface JsonTracker {

    /**
     * Alert a tracking system of a user's action.
     *
     * @param json Tracking parameters in JSON format
     * @throws JSONException Parsing error
     */
    void trackAction(String json)
        throws JSONException;

    /**
     * Alert a tracking system of an error.
     *
     * @param json Tracking parameters in JSON format
     * @throws JSONException Parsing error
     */
    void trackError(String json)
        throws JSONException;

    /**
     * Alert a tracking system of a screen change.
     *
     * @param json Tracking parameters in JSON format
     * @throws JSONException Parsing error
     */
    void trackScreen(String json)
        throws JSONException;

}
