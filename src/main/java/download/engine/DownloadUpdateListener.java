/*
 * Receives typed progress and status updates for one started download.
 */
package download.engine;

import android.os.Parcelable;

public interface DownloadUpdateListener {
    void downloadUpdate(DownloadEngine2 engine, int type, Parcelable data);
}
