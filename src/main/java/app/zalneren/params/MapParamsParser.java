/*
 * Builds ParsedFlowParams from a map argument. A null or non-map argument gives null. Each missing
 * or non-string entry becomes "", so an integer language of 5 arrives as "".
 */
package app.zalneren.params;

import speech.recognition.model.ParsedFlowParams;

import java.util.Map;

public final class MapParamsParser {

    public final ParsedFlowParams parse(Object arguments) {
        Map<?, ?> map = arguments instanceof Map ? (Map<?, ?>) arguments : null;
        if (map == null) {
            return null;
        }
        Object language = map.get("language");
        Object contextTag = map.get("contextTag");
        // The key is spelled "sessionURL" with capitals, so the Dart side must send it exactly
        // like that.
        Object sessionUrl = map.get("sessionURL");
        Object appKey = map.get("appKey");
        Object userId = map.get("userId");
        return new ParsedFlowParams(
            language instanceof String ? (String) language : "",
            contextTag instanceof String ? (String) contextTag : "",
            sessionUrl instanceof String ? (String) sessionUrl : "",
            appKey instanceof String ? (String) appKey : "",
            userId instanceof String ? (String) userId : ""
        );
    }
}
