package app.webview.json;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for JSON tracking. Implements the
 * "parseParams()" method. This splits single properties
 * into string names and string values. Properties are
 * expected to be either a single string value or an array
 * of values; any other type causes a ClassCastException.
 *
 */
public abstract class JsonTrackerBase implements JsonTracker {

    /**
     * Parse parameters into a string map. Any non-JSON payload
     * in the parameter data causes the method to fail.
     *
     * @param data The string with JSON data
     * @return Tracking parameters
     * @throws JSONException String does not contain parsable JSON
     */
    public Map<String, Object> parseParams(String data)
        throws JSONException {

        Map<String, Object> retVal = new HashMap<String, Object>();
        JSONObject json = new JSONObject(data);

        // parse all keys in the object
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {

            // get the next key
            String key = iterator.next();

            // switch by JSON type
            Object element = json.get(key);

            if (element instanceof JSONArray) {

                // pack string arrays
                JSONArray array = (JSONArray) element;
                String[] values = new String[array.length()];

                for (int i = 0; i < array.length(); i++) {
                    values[i] = array.getString(i);
                }

                retVal.put(key, values);

            } else {

                // pack string items
                retVal.put(key, (String) element);

            }

        }

        return retVal;

    }

}
