/*
 * Builds a list of asset ids and metadata from the Virtuoso asset manager on a background
 * dispatcher, then returns it to the Flutter result on the callback dispatcher. Rows from the main
 * filtered query and from completedAssets are appended to one shared list, so the main query's
 * rows come first. An unauthenticated session yields an empty list.
 */
package app.engine.state

import android.database.Cursor
import app.offline.engine.AssetUtils.DESCRIPTION_PROJECTION
import app.offline.engine.AssetUtils
import com.google.gson.Gson
import com.briridor.virtuososdk.client.Virtuoso
import data.cursor.forEachRow
import data.cursor.getStringOrNull
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Retrieves the list of assets information fields from the [virtuoso]
 * Virtuoso SDK.
 *
 * This will return the result with a format like this:
 * ```json
 * [
 *   {
 *     "assetId": "...",
 *     "metadata": "..."
 *   }
 * ]
 * ```
 */
internal class GetListOfShortAssetsCallHandler(
  private val virtuoso: Virtuoso,
  private val resultCallback: MethodChannel.Result,
  private val coroutineScope: CoroutineScope,
  private val processingDispatcher: CoroutineDispatcher = Dispatchers.Default,
  private val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main,
) {

  fun onGetListOfAssetsCalled() {
    coroutineScope.launch(processingDispatcher) {
      val result = if (AssetUtils.isVirtuosoAuthenticated(virtuoso)) {
        ArrayList<Map<String, String>>().also { r ->
          // Query failures are ignored; whatever was collected so far is returned
          runCatching {
            with(virtuoso.assetManager) {
              // use closes the cursor even if parsing throws, and a null cursor simply adds
              // nothing.
              queryFiltered(DESCRIPTION_PROJECTION, null, null)?.use { q ->
                q.parseAssetsFromCursor(r)
              }

              // Because one runCatching wraps both queries, an exception in the first one skips
              // this one.
              completedAssets
                .queryFiltered(DESCRIPTION_PROJECTION, null, null)
                ?.use { q ->
                  q.parseAssetsFromCursor(r)
                }
            }
          }
        }
      } else {
        // An empty list here looks the same as an authenticated session with no assets.
        emptyList()
      }

      sendResult(result)
    }
  }

  private fun Cursor.parseAssetsFromCursor(r: MutableList<Map<String, String>>) {
    forEachRow {
      // Rows without an assetId are skipped.
      val assetId = getStringOrNull("assetId") ?: return@forEachRow

      // A null or malformed description, or one without hgoMetadata, skips only this row rather
      // than failing the list.
      val metadata = runCatching {
        Gson().fromJson(
          getStringOrNull("description"),
          MetadataAssetWrapper::class.java,
        )
      }.getOrNull()?.hgoMetadata ?: return@forEachRow

      r.add(
        mapOf(
          "assetId" to assetId,
          "metadata" to metadata,
        ),
      )
    }
  }

  private suspend inline fun sendResult(value: List<Map<String, String>>) {
    // The result is delivered on callbackDispatcher, Main by default, because Flutter expects
    // MethodChannel results on the platform thread.
    withContext(callbackDispatcher) { resultCallback.success(value) }
  }
}
