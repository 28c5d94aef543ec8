/*
 * Single-method callback that receives each DownloadStatus passed to onStatusChanged.
 */
package download.control;

public interface StatusListener {
    void onStatusChanged(DownloadStatus status);
}
