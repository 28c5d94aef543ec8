package app.offline.engine;

import app.offline.VirtuosoConfig;

/**
 * Implementations report the outcome once through onSuccess as a Boolean.
 */
public interface EngineStartup {
    /**
     * Initializes the asset engine with the given params.
     * @param config params to init engine.
     * @param onSuccess callback to be called after initialization.
     */
    void startEngine(VirtuosoConfig config, kotlin.jvm.functions.Function1<? super Boolean, kotlin.Unit> onSuccess);
}
