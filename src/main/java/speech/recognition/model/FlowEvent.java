package speech.recognition.model;

import java.util.List;

/** A recognition result: a spoken query and its response, or the stations it named. */
public abstract class FlowEvent {

    public final String type;
    public final String query;
    public final String response;
    public final String nuanceSessionId;

    FlowEvent(String type, String query, String response, String nuanceSessionId) {
        this.type = type;
        this.query = query;
        this.response = response;
        this.nuanceSessionId = nuanceSessionId;
    }

    public final String getType() {
        return type;
    }

    public final String getQuery() {
        return query;
    }

    public final String getResponse() {
        return response;
    }

    public final String getNuanceSessionId() {
        return nuanceSessionId;
    }

    public static final class ResponseFlowEvent extends FlowEvent {

        public ResponseFlowEvent(String type, String query, String response, String nuanceSessionId) {
            super(type, query, response, nuanceSessionId);
        }
    }

    public static final class StationFlowEvent extends FlowEvent {

        public final List<String> stationIds;

        public StationFlowEvent(String type, String query, List<String> stationIds, String response, String nuanceSessionId) {
            super(type, query, response, nuanceSessionId);
            this.stationIds = stationIds;
        }

        public final List<String> getStationIds() {
            return stationIds;
        }
    }
}
