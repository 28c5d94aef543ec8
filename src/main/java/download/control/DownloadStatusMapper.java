/*
 * Translates an integer download status code from the client into a DownloadStatus. Authentication
 * is checked through AssetUtils before the code is looked at. Codes 0 to 6 map to fixed statuses,
 * except code 4, which queries the client's storage, cell quota and connection to pick a blocked
 * reason.
 */
package download.control;

import com.briridor.virtuososdk.client.Virtuoso;

import app.offline.engine.AssetUtils;

import kotlin.jvm.internal.Intrinsics;

public final class DownloadStatusMapper {
    public final Virtuoso virtuoso;

    public DownloadStatusMapper(Virtuoso virtuoso) {
        Intrinsics.checkNotNullParameter(virtuoso, "virtuoso");
        this.virtuoso = virtuoso;
    }

    public final DownloadStatus toStatus(int statusCode) {
        DownloadStatus status;
        // When not authenticated, every code, including 0 for downloading, yields AUTH_FAILURE.
        if (AssetUtils.isVirtuosoAuthenticated(virtuoso)) {
            switch (statusCode) {
                case 0: {
                    status = DownloadStatus.DOWNLOADING;
                    break;
                }
                case 1: {
                    status = DownloadStatus.IDLE;
                    break;
                }
                case 2: {
                    status = DownloadStatus.PAUSED;
                    break;
                }
                case 3: {
                    status = DownloadStatus.DISABLED;
                    break;
                }
                // For example, with storage ready but no cell quota, code 4 yields
                // BLOCKED_BY_MOBILE_NETWORK without checking the connection.
                case 4: {
                    // The checks run in order disk, cell quota, connection, and the first that returns false decides
                    // the reason. BLOCKED_BY_UNDEFINED is returned only when all three return
                    // true.
                    status = !virtuoso.isStorageReady()
                        ? DownloadStatus.BLOCKED_BY_DISK
                        : !virtuoso.hasCellQuota()
                            ? DownloadStatus.BLOCKED_BY_MOBILE_NETWORK
                            : !virtuoso.isConnected()
                                ? DownloadStatus.BLOCKED_BY_WIFI_NETWORK
                                : DownloadStatus.BLOCKED_BY_UNDEFINED;
                    break;
                }
                case 5: {
                    status = DownloadStatus.ERROR;
                    break;
                }
                case 6: {
                    // Status code 6 is reported as an authentication failure.
                    status = DownloadStatus.AUTH_FAILURE;
                    break;
                }
                // Any code outside 0 to 6, such as -1 or 7, becomes UNKNOWN.
                default: {
                    status = DownloadStatus.UNKNOWN;
                }
            }
        } else {
            status = DownloadStatus.AUTH_FAILURE;
        }
        return status;
    }
}
