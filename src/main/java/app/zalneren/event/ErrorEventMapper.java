/*
 * Turns an ErrorEvent into a map of its error code and description and sends it to Dart through
 * the inherited sink. A null description becomes an empty string.
 */
package app.zalneren.event;

import java.util.LinkedHashMap;
import java.util.Map;

import io.flutter.plugin.common.EventChannel;

import speech.recognition.model.ErrorEvent;

public final class ErrorEventMapper extends EventForwarder<ErrorEvent, Map<String, ? extends Object>> {

    public ErrorEventMapper(EventChannel.EventSink events) {
        super(events);
    }

    @Override
    public Map<String, Object> convert(ErrorEvent event) {
        // A LinkedHashMap keeps the keys in insertion order, code first and then description.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", event.getError().getCode());
        String description = event.getDescription();
        map.put("description", description == null ? "" : description);
        return map;
    }
}
