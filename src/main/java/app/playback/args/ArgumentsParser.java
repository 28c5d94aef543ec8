/*
 * Decodes loosely typed channel payloads, returning null or a default when a value is missing or
 * has the wrong type; parseCafRequest alone can throw.
 */
package app.playback.args;

import com.google.gson.Gson;

import cast.media.CastRequest;
import cast.media.StreamType;

import java.util.Map;

import kotlin.Pair;

import org.json.JSONObject;

public final class ArgumentsParser {
    /**
     * Only a Double is accepted, truncated toward zero: 2.9 gives 2 and -2.9 gives -2; any other
     * type gives null.
     */
    public final Long parseLong(Object payload) {
        Double value = payload instanceof Double ? (Double) payload : null;
        return value != null ? Long.valueOf((long) value.doubleValue()) : null;
    }

    public final String parseString(Object payload) {
        return payload instanceof String ? (String) payload : null;
    }

    public final Double parseDouble(Object payload) {
        return payload instanceof Double ? (Double) payload : null;
    }

    /**
     * Reads entity, currentTime and customData from a map payload and returns a buffered cast
     * request paired with the start position in milliseconds.
     */
    public final Pair<CastRequest.CafRequest, Long> parseCafRequest(Object payload) {
        try {
            Map<?, ?> map = payload instanceof Map ? (Map<?, ?>) payload : null;
            Object entity = map != null ? map.get("entity") : null;
            String id = entity instanceof String ? (String) entity : null;
            if (id == null) {
                id = "";
            }
            Object currentTime = map != null ? map.get("currentTime") : null;
            Double seconds = currentTime instanceof Double ? (Double) currentTime : null;
            // Seconds are truncated before scaling, so currentTime 12.7 gives 12000, not 12700; a
            // missing or non-Double value gives 0.
            long position = (seconds != null ? (long) seconds.doubleValue() : 0L) * 1000;

            Gson gson = new Gson();
            // customData goes through Gson to JSON text and back into a JSONObject; a missing
            // value serialises as the text null, which JSONObject rejects with a JSONException.
            String customDataRaw = gson.toJson(map != null ? map.get("customData") : null);
            JSONObject customData = new JSONObject(customDataRaw);
            return new Pair<>(new CastRequest.CafRequest(id, StreamType.BUFFERED, customData), position);
        } catch (Throwable thrown) {
            // Checked exceptions such as JSONException reach the caller unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    public final String parseNamespace(Object payload) {
        Map<?, ?> map = payload instanceof Map ? (Map<?, ?>) payload : null;
        Object namespace = map != null ? map.get("namespace") : null;
        String value = namespace instanceof String ? (String) namespace : null;
        // A missing or non-String namespace yields an empty string rather than null.
        return value == null ? "" : value;
    }

    public final String parseStringOption(Object payload) {
        return payload instanceof String ? (String) payload : null;
    }

    public final String parseStringValue(Object payload) {
        return payload instanceof String ? (String) payload : null;
    }

    public final String parseStringArgument(Object payload) {
        return payload instanceof String ? (String) payload : null;
    }

    // Rethrows checked exceptions (e.g. from JSONObject) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
