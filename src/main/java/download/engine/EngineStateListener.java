package download.engine;

import android.os.Bundle;

import com.briridor.virtuososdk.download.VirtuosoEngineStatus;

/**
 * This interface is used to communicate between calling activity and  DownloadEngines.It will give callback When Engine's state will be changed
 *
 */
public interface EngineStateListener {
    /**
     * This method will be callback when engine status will be changed eg. Stopped , Started etc.
     * @param currentState Current state of engine.
     * @param settings bundle in which engine settings will be provided as bundle.
     */
    void onStatusChanged(int currentState, Bundle settings);

    /**
     * This method will be callback only when engine will be started
     */
    void onStart();

    /**
     * This method will be callback only when engine will be stopped
     */
    void onStop();

    /**
     * This method will be callback only When settings will be updated
     */
    void onSettingsUpdate(Bundle settings);

    /**
     * This method will be callback only when engine will be paused
     */
    void onPause();

    /**
     * This method will be callback only when engine will be resumed
     */
    void onResume();

    /**
     * This method will be callback only when engine will be Cleanedup.
     */
    void onCleanup();

    /**
     * This method provide current status of engine. It will be return full VirtuosoEngineStatus
     */
    VirtuosoEngineStatus getStatus();

    /**
     * This method will be callback only when unrecoverable error occurs, forcing the engine to shutdown.
     */
    void onError();
}
