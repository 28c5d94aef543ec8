package app.offline.engine;

import app.engine.state.DownloadState;
import app.engine.state.MetadataAssetWrapper;

/**
 * Maps Virtuoso raw asset states to the app's internal DownloadState.
 *
 * This contains the logic for interpreting the combination of status code,
 * notAvailable flag and elapsed value to determine the download state.
 */
public final class AssetStatusMapper {

    /**
     * Maps a status code to a DownloadState, taking the notAvailable flag from the metadata.
     *
     * @param wrappedMetadata The asset metadata supplying the notAvailable flag
     * @return The corresponding DownloadState for the app
     */
    public final DownloadState mapWrappedStatus(
        int statusCode,
        MetadataAssetWrapper wrappedMetadata,
        long elapsed
    ) {
        // wrappedMetadata is dereferenced, so it must not be null.
        return mapStatusCode(statusCode, wrappedMetadata.getNotAvailable(), elapsed);
    }

    /**
     * Uses the same code groups as AssetStatusResolver; change both together.
     */
    public final DownloadState mapStatusCode(
        int statusCode,
        boolean notAvailable,
        long elapsed
    ) {
        switch (statusCode) {
            case 4:
            case 6:
            case 20:
                // Below 3 is a timeout, 3 or more is full failure: elapsed 2 gives ERROR_TIMEOUT,
                // elapsed 3 gives ERROR_FULLY_FAILED.
                return elapsed < 3 ? DownloadState.ERROR_TIMEOUT : DownloadState.ERROR_FULLY_FAILED;

            case 21:
                return DownloadState.ERROR_FULLY_FAILED;

            case 15:
                return DownloadState.WAITING;

            case -1:
            case 2:
                return DownloadState.DOWNLOADING;

            case 10:
                return DownloadState.DOWNLOADED;

            case -3:
            case -2:
            case 0:
            case 1:
            case 3:
            case 9:
                return DownloadState.IN_QUEUE;

            case 11:
                // notAvailable matters only for code 11; every other code ignores it.
                return notAvailable
                    ? DownloadState.NOT_AVAILABLE
                    : DownloadState.EXPIRED;

            // Any unlisted code, including new ones, maps to DEFAULT.
            default:
                return DownloadState.DEFAULT;
        }
    }
}
