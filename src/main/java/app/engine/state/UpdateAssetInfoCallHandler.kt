/*
 * Handles an update-asset-info call off the caller's thread. The incoming map is parsed into
 * AssetUpdateParams on the processing dispatcher, and if parsing throws, the update is dropped
 * without notice. If parsing succeeds, updateAsset runs only when Virtuoso reports authentication.
 * It takes the first asset found for the group id, merges the new metadata into the asset's
 * description JSON, and changes expiry values only for assets that are not yet finished. No result
 * is sent back to the caller.
 */
package app.engine.state

import app.offline.AssetMetadata
import app.offline.callhandlers.AssetRecord
import app.offline.engine.AssetStatusResolver
import app.offline.engine.AssetUtils
import com.briridor.virtuososdk.client.IAsset
import com.briridor.virtuososdk.client.Virtuoso
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateAssetInfoCallHandler(
    val virtuoso: Virtuoso,
    val coroutineScope: CoroutineScope,
    val processingDispatcher: CoroutineDispatcher = Dispatchers.Default
) {

    /**
     * Fields initialise in declaration order. Any exception thrown during construction is caught
     * by runCatching in onUpdateAssetInfoCalled, so one bad field discards the whole update.
     */
    inner class AssetUpdateParams(values: Any?) : AssetRecord(values) {
        val metadata: String = getString("metadata")

        init {
            // the poster URL is read but not kept
            getStringOrDefault("posterUrl")
        }

        /**
         * Each expiry value is read as an Int and widened to Long, the type
         * AssetExpirationUpdater.updateExpiration takes.
         */
        val expireAfterDownload: Long = getInt("expireAfterDownload").toLong()
        val expireAfterPlay: Long = getInt("expireAfterPlay").toLong()
        val endWindowInSeconds: Long = getInt("endWindowInSeconds").toLong()
    }

    fun onUpdateAssetInfoCalled(values: Any?) {
        coroutineScope.launch {
            withContext(processingDispatcher) {
                runCatching { AssetUpdateParams(values) }
                    .onSuccess { params -> updateAsset(params) }
            }
        }
    }

    fun updateAsset(params: AssetUpdateParams) {
        if (AssetUtils.isVirtuosoAuthenticated(virtuoso)) {
            val assetManager = virtuoso.assetManager
            // A null result or an empty group returns early, so nothing is changed or saved.
            val asset = (assetManager.findAssetsByGroup(params.assetId)?.firstOrNull() ?: return) as IAsset
            val assetMetadata = AssetMetadata(asset)
            // The merged metadata is serialised back into the description, so the description
            // holds the metadata as JSON.
            assetMetadata.updateHgoMetadata(params.metadata)
            asset.setDescription(assetMetadata.toJsonString())
            val statusResolver = AssetStatusResolver()
            val status = statusResolver.resolveStatus(asset)
            // Expiry is changed only while the asset is queued, downloading, waiting or timed out.
            // For any other status only the metadata change is saved.
            if (status == DownloadState.IN_QUEUE || status == DownloadState.DOWNLOADING || status == DownloadState.WAITING
                || status == DownloadState.ERROR_TIMEOUT
            ) {
                val assetExpirationUpdater = AssetExpirationUpdater(asset)
                assetExpirationUpdater.updateExpiration(
                    params.expireAfterDownload,
                    params.expireAfterPlay,
                    params.endWindowInSeconds
                )
            }
            // Saves the description change and any expiry change through the asset manager.
            assetManager.updateAssetInfo(asset)
        }
    }
}
