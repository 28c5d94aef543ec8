/*
 * Holds a JSONObject in a public field and returns it from getJson().
 */
package app.speech.session;

import org.json.JSONObject;

public class JsonEvent implements VastAd
{
    public JSONObject json;

    @Override
    public JSONObject getJson()
    {
        return json;
    }
}
