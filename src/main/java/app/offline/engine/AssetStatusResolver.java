package app.offline.engine;

import app.engine.state.DownloadState;
import com.briridor.virtuososdk.client.IAsset;

/**
 * Resolves the download state from Virtuoso asset data.
 *
 * Pure transformation function - no database or engine dependencies.
 * Accepts asset data and returns UI-facing status.
 */
public final class AssetStatusResolver {

    /**
     * Resolves asset status from Virtuoso asset data.
     *
     * @param asset Virtuoso asset
     * @return Resolved DownloadState for UI consumption
     */
    public final DownloadState resolveStatus(IAsset asset) {
        // The code groups match AssetStatusMapper, except that code 11 is not listed here and
        // falls to DEFAULT.
        int statusCode = asset.getDownloadState();

        switch (statusCode) {
            case -3:
            case -2:
            case 0:
            case 1:
            case 3:
            case 9:
                return DownloadState.IN_QUEUE;

            case -1:
            case 2:
                return DownloadState.DOWNLOADING;

            case 10:
                return DownloadState.DOWNLOADED;

            case 4:
            case 6:
            case 20:
                // Threshold 3 on getEndTime(): 2 gives ERROR_TIMEOUT, 3 gives ERROR_FULLY_FAILED, the same
                // cut as the mapper's elapsed test.
                return (asset.getEndTime() >= 3)
                    ? DownloadState.ERROR_FULLY_FAILED
                    : DownloadState.ERROR_TIMEOUT;

            case 15:
                return DownloadState.WAITING;

            case 21:
                return DownloadState.ERROR_FULLY_FAILED;

            default:
                return DownloadState.DEFAULT;
        }
    }

}
