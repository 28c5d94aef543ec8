/*
 * Collects a readable line per downloaded asset showing its title and remaining license seconds,
 * and returns the list over a Flutter method channel. handleCall runs the collection on a
 * background dispatcher. collectLicenseLines reads asset ids and titles from a cursor, then asks
 * OfflineDrmManager for expirations in one batch. The finished list is posted back on the callback
 * dispatcher.
 */
package app.offline.debug.handlers

import android.content.Context
import data.cursor.forEachRow
import data.cursor.getStringOrNull
import app.offline.drm.OfflineDrmManager
import app.offline.engine.AssetUtils
import app.engine.state.MetadataAssetWrapper
import com.google.gson.Gson
import com.briridor.virtuososdk.client.Virtuoso
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AssetLicenseStatesHandler(
    private val virtuoso: Virtuoso,
    private val context: Context,
    private val resultCallback: MethodChannel.Result,
    private val channel: MethodChannel,
    private val coroutineScope: CoroutineScope,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main
) {
    /**
     * Lazy, so the manager is only built when at least one asset row was read.
     */
    private val summaryHelper by lazy { OfflineDrmManager(context, channel) }

    fun handleCall() {
        coroutineScope.launch(defaultDispatcher) {
            val summaryLines = mutableListOf<String>()
            // Whatever was collected before a failure is still reported.
            runCatching { collectLicenseLines(summaryLines) }
            // success is called once per handleCall, even after a failure or when the list is
            // empty.
            withContext(callbackDispatcher) { resultCallback.success(summaryLines) }
        }
    }

    private fun collectLicenseLines(sink: MutableList<String>) {
        // Unauthenticated sessions yield an empty list rather than an error.
        if (!AssetUtils.isVirtuosoAuthenticated(virtuoso)) return
        val assetProvider = virtuoso.assetManager
        val assetIds = mutableListOf<String>()
        val titleMapping = mutableMapOf<String, String>()
        // A null cursor skips the loop, leaving assetIds empty so no lines are produced.
        val cursor = assetProvider.queryFiltered(AssetUtils.getDescriptionProjection(), null, null)
        cursor?.use {
            cursor.forEachRow {
                // A missing id becomes an empty string; a repeated id is added to assetIds twice
                // while its map entry keeps only the last title.
                val assetId = cursor.getStringOrNull("assetId").orEmpty()
                // The title is read from the JSON description; the asset id is used when that fails.
                val title = runCatching {
                    val descriptionRaw = cursor.getStringOrNull("description")
                    val metadata = Gson().fromJson(descriptionRaw, MetadataAssetWrapper::class.java)
                    JSONObject(metadata.getHgoMetadata()).optString("title")
                }.getOrDefault(assetId)
                assetIds.add(assetId)
                titleMapping[assetId] = title
            }
        }

        if (assetIds.isNotEmpty()) {
            val licenseExpirations = summaryHelper.getLicenseExpirations(assetIds)
            assetIds.forEach { assetId ->
                val title = titleMapping[assetId]
                val expirationTime = licenseExpirations[assetId]
                // An id absent from the expiration map prints as, e.g., "Movie - null sec
                // remaining".
                sink.add("$title - $expirationTime sec remaining")
            }
        }
    }
}
