package app.engine.state

import app.offline.callhandlers.AssetRecord
import app.offline.AssetMetadata
import app.offline.engine.AssetUtils
import com.briridor.virtuososdk.client.IAsset
import com.briridor.virtuososdk.client.Virtuoso
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handler for marking an asset as not available.
 *
 * This logic will check first if the current Virtuoso
 * session is authenticated when iterating through assets.
 *
 * @param virtuoso The Virtuoso needed for updating the asset
 * information.
 */
internal class MarkAssetAsNotAvailableCallHandler(
  private val virtuoso: Virtuoso,
  private val coroutineScope: CoroutineScope,
  private val processingDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {

  fun onMarkAssetAsNotAvailableCalled(arguments: Any?) {
    // No reply is sent, so bad arguments, an unauthenticated session or an unknown asset all end
    // silently.
    coroutineScope.launch {
      withContext(processingDispatcher) {
        val assetRecord = runCatching { AssetRecord(arguments) }.getOrNull() ?: return@withContext

        markAssetUnavailable(assetRecord)
      }
    }
  }

  private fun markAssetUnavailable(assetRecord: AssetRecord) {
    if (AssetUtils.isVirtuosoAuthenticated(virtuoso)) {
      with(virtuoso.assetManager) {
        // A null lookup result leaves every asset unchanged.
        val assets = findAssetsByGroup(assetRecord.assetId) ?: return@with
        for (identifier in assets) {
          // A non-IAsset entry throws here and ends the loop, so any later assets are not updated.
          val asset = identifier as IAsset
          var metadata = AssetMetadata(asset)

          metadata.markNotAvailable()
          // The JSON is built after markDownloaded so the stored string carries that change.
          asset.setDescription(metadata.toJsonString())
          update(asset)
          expireAsset(asset)
        }
      }
    }
  }
}
