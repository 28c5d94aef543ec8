/*
 * Turns a FlowEvent into a map for Dart. Response events carry type, query, response and
 * nuanceSessionId, and station events also carry stationIds. A null string becomes "" and a null
 * list becomes an empty list.
 */
package app.zalneren.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.EventChannel;

import speech.recognition.model.FlowEvent;

public final class SessionEventMapper extends EventForwarder<FlowEvent, Map<String, ? extends Object>> {

    public SessionEventMapper(EventChannel.EventSink events) {
        super(events);
    }

    @Override
    public Map<String, Object> convert(FlowEvent event) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Only these two subtypes are filled in. Any other FlowEvent gives an empty map, which
        // send still delivers.
        if (event instanceof FlowEvent.ResponseFlowEvent) {
            FlowEvent.ResponseFlowEvent responseEvent = (FlowEvent.ResponseFlowEvent) event;
            map.put("type", event.getType());
            map.put("query", event.getQuery());
            String response = responseEvent.getResponse();
            map.put("response", response == null ? "" : response);
            String nuanceSessionId = responseEvent.getNuanceSessionId();
            map.put("nuanceSessionId", nuanceSessionId == null ? "" : nuanceSessionId);
        } else if (event instanceof FlowEvent.StationFlowEvent) {
            FlowEvent.StationFlowEvent stationEvent = (FlowEvent.StationFlowEvent) event;
            map.put("type", event.getType());
            map.put("query", event.getQuery());
            List<String> stationIds = stationEvent.getStationIds();
            // Collections.emptyList() is immutable, so code that receives this map cannot add to
            // an absent list.
            map.put("stationIds", stationIds == null ? Collections.emptyList() : stationIds);
            String response = stationEvent.getResponse();
            map.put("response", response == null ? "" : response);
            String nuanceSessionId = stationEvent.getNuanceSessionId();
            map.put("nuanceSessionId", nuanceSessionId == null ? "" : nuanceSessionId);
        }
        return map;
    }
}
