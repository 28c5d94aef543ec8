/*
 * Builds the map reported for an asset's download state, keyed assetId and state, with an
 * errorCode entry only for failed or timed-out downloads.
 */
package app.engine.state;

import app.offline.engine.AssetUtils;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/*
    Builds asset params.
 */
public final class AssetStateParams {
    public static final Map<String, Object> buildStateParams(String assetId,
            DownloadState state, Integer errorType) {
        Map params = MapsKt.mutableMapOf(new Pair<String, Object>("assetId", assetId),
                new Pair<String, Object>("state", state.getValue()));
        // E.g. ERROR_TIMEOUT with errorType 3 adds errorCode 10101, while a null errorType adds
        // nothing.
        if (errorType != null && (state == DownloadState.ERROR_FULLY_FAILED||
                state == DownloadState.ERROR_TIMEOUT))
            params.put("errorCode", AssetUtils.mapErrorType(errorType));
        return params;
    }
}
