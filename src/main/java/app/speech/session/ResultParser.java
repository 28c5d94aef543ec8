/*
 * Turns a response's parameter tree into an interpretation object and server-data JSON, choosing
 * fields by the "result_format" string. RecognitionSession.onResponse calls both methods for each
 * response.
 */
package app.speech.session;

import app.speech.engine.core.data.tree.Node;
import app.speech.engine.core.data.tree.nodes.DictNode;
import app.speech.engine.core.data.tree.nodes.StringNode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the result body of server responses into interpretations and server data.
 * Both methods return null when there is nothing to parse.
 */
public class ResultParser {

    /*
     * Returns null for "interp_xml_results". For "nlu_interpretation_results"
     * the payload is converted to JSON; a status other than "success" throws.
     */
    public VastAd parseInterpretation(DictNode params) throws com.nuance.speechkit.InterpretationException {
        VastAd result = null;

        StringNode resultNode = params.getString("result_format");
        // An interp_xml_results format returns null before any payload is read.
        if (resultNode.toString().equals("interp_xml_results")) {
            return result;
        }

        StringNode xmlResult = null;
        DictNode interpResult = null;
        if (resultNode.toString().equals("nlu_interpretation_results")) {
            interpResult = params.getDict("nlu_interpretation_results");
        } else {
            // Any format other than the two named ones reads an xml_results string; when that is
            // present, the result is a JsonEvent whose json stays unset.
            xmlResult = params.getString("xml_results");
        }

        if ((xmlResult != null) || (interpResult != null)) {
            result = new JsonEvent();
            if (interpResult != null) {
                Node statusNode = interpResult.getString("status");
                // A missing status counts as success; any other status throws with the reason
                // text, which may be null.
                if ((statusNode != null) && (!statusNode.toString().equals("success"))) {
                    Node reasonNode = interpResult.getString("reason");
                    String errorString = (reasonNode != null) ? reasonNode.toString() : null;
                    throw new com.nuance.speechkit.InterpretationException(errorString);
                }

                DictNode jsonPayloadNode = interpResult.getDict("payload");
                if (jsonPayloadNode != null) {
                    JSONObject convertedPayload = new JSONObject();
                    try {
                        // A conversion failure is rethrown as InterpretationException, which
                        // onResponse turns into a cancel prompt and an error.
                        jsonPayloadNode.toJson(convertedPayload, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        throw new com.nuance.speechkit.InterpretationException(e.getMessage());
                    }
                    ((JsonEvent) result).json = convertedPayload;
                }
            }
        }
        return result;
    }

    /** Parses server data */
    public JSONObject parseServerData(DictNode params) {
        JSONObject results = null;
        Node resultNode = params.getString("result_format");

        DictNode appserverData = null;
        if (resultNode.toString().equals("appserver_post_result")) {
            appserverData = params.getDict("payload");
        }

        // appserver_post_result reads the payload dict and appserver_post_results reads
        // appserver_results; any other format gives null.
        if (resultNode.toString().equals("appserver_post_results")) {
            appserverData = params.getDict("appserver_results");
        }

        if (appserverData != null) {
            try {
                JSONObject json = new JSONObject();
                appserverData.toJson(json, false);
                results = json;
            } catch (JSONException e) {
                // A JSON conversion failure is only printed, and null is returned.
                e.printStackTrace();
            }
        }

        return results;
    }
}
