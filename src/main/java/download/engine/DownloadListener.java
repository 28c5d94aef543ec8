package download.engine;

import android.os.Bundle;
import android.os.Parcelable;

/**
 * Interface for handling the updates for complete file download.
 */
public interface DownloadListener {
    /**
     * Called with a download update from the engine.
     *
     * @param engine     will have current DownloadEngine state
     * @param updateType type of the update
     * @param fileStatus will have current item status
     */
    void downloadUpdate(DownloadEngine2 engine, int updateType, Parcelable fileStatus);
    /**
     * Unlike downloadUpdate, these three deliver a Bundle. The last two also pass an isComplete
     * flag.
     */
    void quotaUpdate(DownloadEngine2 engine, Bundle fileStatus);
    void hlsProgressUpdate(DownloadEngine2 engine, Bundle hlsStatus, boolean isComplete);
    void saveFileState(DownloadEngine2 engine, Bundle saveFileState, boolean isComplete);
}
