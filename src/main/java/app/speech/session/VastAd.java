package app.speech.session;

import org.json.JSONObject;

/** An interpretation of the utterance by the speech service's NLU, as JSON. */
public interface VastAd {
    JSONObject getJson();
}
