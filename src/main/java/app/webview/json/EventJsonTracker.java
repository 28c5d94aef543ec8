package app.webview.json;

import app.flow.web.FlowTracker;

import java.util.Map;

import org.json.JSONException;

/**
 * JSON tracker that forwards the parsed parameters to an event sink.
 *
 */
public class EventJsonTracker extends JsonTrackerBase {

    /**
     * The final event sink
     */
    public final FlowTracker sink;

    /**
     * Constructor.
     *
     * @param sink The event sink
     */
    public EventJsonTracker(FlowTracker sink) {
        super();
        this.sink = sink;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void trackAction(String json)
        throws JSONException {

        Map<String, Object> params = parseParams(json);
        if (sink != null) {
            sink.trackFlowComplete(params);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void trackError(String json)
        throws JSONException {

        Map<String, Object> params = parseParams(json);
        if (sink != null) {
            sink.trackFlowError(params);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void trackScreen(String json)
        throws JSONException {

        Map<String, Object> params = parseParams(json);
        if (sink != null) {
            sink.trackFlowStart(params);
        }

    }

}
