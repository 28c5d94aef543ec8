package app.flow.web;

import java.util.Map;

/**
 * Interface for tracking in-app flow lifecycle events.
 */
public interface FlowTracker {
    /**
     * Called when a flow starts.
     * @param params Map containing parameters provided by the host app.
     */
    void trackFlowStart(Map<String, Object> params);

    /**
     * Called when a flow completes successfully.
     * @param params Map containing parameters provided by the host app.
     */
    void trackFlowComplete(Map<String, Object> params);

    /**
     * Called when a flow encounters an error.
     * @param params Map containing parameters provided by the host app.
     */
    void trackFlowError(Map<String, Object> params);
}
