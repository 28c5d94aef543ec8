/*
 * Removes downloaded assets through the Virtuoso asset manager, off the caller's thread. A map
 * argument carrying a list of ids under "assetsIds", or a single id with an optional callback,
 * both lead to the shared private removal. For each id, that removal looks up every asset in the
 * group named by the id, marks the id deleted in the holder and deletes each asset. Work is
 * launched in the supplied scope, so both public methods return before deletion finishes.
 */
package app.engine.state

import app.offline.engine.AssetIdHolder
import com.briridor.virtuososdk.client.IAsset
import com.briridor.virtuososdk.client.IAssetManager
import com.briridor.virtuososdk.client.Virtuoso
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AssetRemoveCallHandler(private val assetIdHolder: AssetIdHolder,
                             private val virtuoso: Virtuoso,
                             private val coroutineScope: CoroutineScope,
                             private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default) {
	fun removeAssetByArgs(arguments: Any?) {
		coroutineScope.launch {
			withContext(defaultDispatcher) {
				// Any exception here, including a failed cast of the map value, is discarded, and
				// ids after the failing one are not processed.
				kotlin.runCatching {
					if (arguments is Map<*, *>) {
						val assetIds: List<String> = arguments["assetsIds"] as List<String>?
							?: return@runCatching
						for (assetId in assetIds) {

							removeAssetById(assetId)

						}
					}
				}
			}
		}
	}

	fun removeAssetByIdWithCallback(assetId: String, callback: (() -> Unit)? = null) {
		coroutineScope.launch {
			withContext(defaultDispatcher) {

				removeAssetById(assetId)
				// The callback runs on defaultDispatcher only after removal completes, and is
				// skipped if removal throws.
				callback?.invoke()
			}
		}
	}


	private fun removeAssetById(assetId: String) {
		val assetManager: IAssetManager = virtuoso.assetManager
		(assetManager.findAssetsByGroup(assetId)
			?: listOf())
			.filterIsInstance<IAsset>()
			.forEach { asset ->
				"AssetRemoveCallHandler.removeAssetById: ${asset.assetId}".log()
				// The group id, not the asset's own id, is marked, once per asset found, so an id
				// whose group is empty is never marked.
				assetIdHolder.markDeleted(assetId)
				assetManager.deleteAssetByUser(asset)
			}
	}
}
