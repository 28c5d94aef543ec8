package download.control;

import app.offline.engine.EngineLifecycle;

/**
 * Extends the engine lifecycle with a status query, StatusListener registration, and pause, resume
 * and app-paused hooks.
 */
public interface DownloadEngine extends EngineLifecycle {
    DownloadStatus getStatus();
    void addListener(StatusListener listener);
    void removeListener(StatusListener listener);
    void pauseEngine();
    void resumeEngine();
    void onAppPaused();
}
