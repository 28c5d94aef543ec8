package app.engine.state

import app.offline.callhandlers.AssetRecord
import app.offline.engine.AssetIdHolder
import app.offline.engine.AssetStatusResolver
import app.offline.engine.AssetUtils.mapErrorType
import com.briridor.virtuososdk.client.ISegmentedAsset
import com.briridor.virtuososdk.client.Virtuoso
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handler for getting the download state of an asset from Virtuoso
 * by the group identifier.
 *
 * Overview of general logic:
 * 1. Look for the group id from the asset in Virtuoso SDK
 * 2. If asset from Virtuoso SDK not found, look for the
 *    asset id in [assetIdHolder].
 * 3. If asset id not found in [assetIdHolder], return [DownloadState.DEFAULT]
 *    meaning the asset was not yet added to Virtuoso SDK.
 * 4. If asset id found in [assetIdHolder], return [DownloadState.WAITING],
 *    meaning the asset is pending/queued.
 * 5. If at least one asset is found in Virtuoso SDK, find the state by
 *    leveraging [stateHolder].
 *
 * The status will return with a format like this:
 * ```json
 * {
 *   "state": 1,
 *   "errorCode": 1 // optional
 * }
 * ```
 *
 * @param virtuoso The Virtuoso needed for data retrieval.
 * @param assetIdHolder The holder of the set of asset ids used.
 * @param resultCallback The callback detailing the JSON Map result.
 */
internal class GetAssetStateCallHandler(
  private val virtuoso: Virtuoso,
  private val assetIdHolder: AssetIdHolder,
  private val resultCallback: MethodChannel.Result,
  private val coroutineScope: CoroutineScope,
  private val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main,
  private val processingDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {

  private val stateHolder by lazy { AssetStatusResolver() }

  fun onCalled(arguments: Any?) {
    coroutineScope.launch(processingDispatcher) {
      // Arguments that cannot be parsed into an AssetRecord produce a DEFAULT state reply rather
      // than an error, so the caller always receives a state.
      val assetRecord = runCatching {
        AssetRecord(arguments)
      }.getOrNull()
      if (assetRecord == null) {
        sendResult(mutableMapOf("state" to DownloadState.DEFAULT.value))
        return@launch
      }
      // A null or empty lookup means the asset is not in Virtuoso yet; it reports WAITING only
      // while the id is still pending in assetIdHolder, otherwise DEFAULT.
      val assets = virtuoso.assetManager.findAssetsByGroup(assetRecord.assetId)
      var state: DownloadState = DownloadState.DEFAULT
      var errorCode: Int? = null
      if (assets.isNullOrEmpty()) {
        if (assetIdHolder.isPending(assetRecord.assetId)) {
          state = DownloadState.WAITING
        }
      } else {
        // Only the first entry is inspected, and if it is not an ISegmentedAsset the state stays
        // DEFAULT.
        val iAsset = (assets[0] as? ISegmentedAsset)

        if (iAsset != null) {
          // The resolver is nullable here; a null result falls back to DEFAULT below.
          val resolvedState = stateHolder.resolveStatus(iAsset)

          // Fetch error if there is any
          if (resolvedState == DownloadState.ERROR_FULLY_FAILED ||
            resolvedState == DownloadState.ERROR_TIMEOUT
          ) {
            // An error code is looked up only for the two failure states, so every other state
            // reply carries no errorCode.
            errorCode = mapErrorType(iAsset.downloadState)
          }
          state = resolvedState ?: DownloadState.DEFAULT
        }
      }

      val result = mutableMapOf<String, Any?>("state" to state.value)

      // The key is left out rather than set to null when no error code applies.
      if (errorCode != null) {
        result["errorCode"] = errorCode
      }

      sendResult(result)
    }
  }

  private suspend inline fun sendResult(value: Map<String, Any?>) {
    // MethodChannel replies are sent on callbackDispatcher, the main thread by default, as Flutter
    // requires.
    withContext(callbackDispatcher) { resultCallback.success(value) }
  }
}
