package app.offline.engine;

/**
 * Lifecycle hook that other app components can implement to react to engine events.
 */
public interface EngineLifecycle {
    /**
     * Called when the engine is considered ready.
     */
    void onEngineReady();
}
