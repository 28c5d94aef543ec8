/*
 * Answers a Flutter start-playback call. onStartPlaybackCalled parses the arguments into an
 * AssetRecord on the processing dispatcher, and extractPlaybackUrlAndSendToFlutter then finds the
 * first downloaded asset for that id and reads its URL, logos, metadata and stored license. The
 * license is Base64-encoded, and sendDataForPlayback or sendError answers the MethodChannel result
 * on the callback dispatcher. Each early return answers with an error instead of data.
 */
package app.offline.callhandlers

import android.content.Context
import android.util.Base64
import app.offline.AssetMetadata
import app.offline.drm.OfflineLicenseStore
import app.offline.engine.AssetUtils
import com.briridor.virtuososdk.client.IIdentifier
import com.briridor.virtuososdk.client.ISegmentedAsset
import com.briridor.virtuososdk.client.Virtuoso
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class StartPlaybackCallHandler(
    private val virtuoso: Virtuoso,
    private val context: Context,
    private val resultCallback: MethodChannel.Result,
    private val coroutineScope: CoroutineScope,
    private val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val processingDispatcher: CoroutineDispatcher = Dispatchers.Default
) : KoinComponent {
    /**
     * Koin injects this lazily, so the store is first resolved when a license is loaded.
     */
    val resolver by inject<OfflineLicenseStore>()
    /**
     * Extracts the playback URL and sends it to Flutter.
     */
    suspend fun extractPlaybackUrlAndSendToFlutter(assetRecord: AssetRecord) {
        // First downloaded asset registered under this asset id, if any
        val identifier: IIdentifier? = (virtuoso.assetManager.findAssetsByGroup(assetRecord.assetId) ?: emptyList()).firstOrNull()
        // No asset under this id means there is nothing to play.
        if (identifier == null) {
            sendError()
            return
        }
        val asset = identifier as ISegmentedAsset
        val playbackUrl = asset.getUrl()?.toString()
        val providerLogo = AssetUtils.getAncillaryFilePath(asset,context,"providerLogo")
        val channelLogo = AssetUtils.getAncillaryFilePath(asset,context,"channelLogo")
        // The logos were read before this check and may be null; they are passed on as they are.
        if (playbackUrl.isNullOrEmpty()) {
            sendError()
            return;
        }
        val assetMetadata = AssetMetadata(asset)
        val metadata = assetMetadata.metadataWrapper.hgoMetadata
        val licenseData = resolver.loadLicense(assetRecord.assetId)
        // A missing or zero-length license is answered with an error before any encoding.
        if (licenseData == null || licenseData.isEmpty()) {
            sendError()
            return
        }
        // NO_WRAP keeps the encoded license on one line. The return inside onFailure leaves the
        // whole suspend function, so no data is sent after an error.
        kotlin.runCatching {
            Base64.encodeToString(licenseData, Base64.NO_WRAP)
        }.onFailure {
            sendError()
            return
        }.getOrNull()?.let { encodedLicenseData ->
            sendDataForPlayback(playbackUrl, encodedLicenseData, metadata,providerLogo,channelLogo)
        }
    }

    /**
     * Parsing and lookup run on processingDispatcher; a failure to build the AssetRecord is
     * answered with an error.
     */
    fun onStartPlaybackCalled(arguments: Any?) {
        coroutineScope.launch(processingDispatcher) {
            kotlin.runCatching {
                AssetRecord(arguments)
            }.fold(onSuccess ={
                extractPlaybackUrlAndSendToFlutter(it)
            }, onFailure = {
                sendError()
            })
        }
    }

    /**
     * Sends the playback URL, license data, metadata and logos to Flutter.
     */
    suspend fun sendDataForPlayback(playbackUrl: String?, licenseData: String, metadata: String,providerLogo:String?,channelLogo:String?) {
        // Flutter expects Result calls on the platform thread, which is why this switches to
        // callbackDispatcher (Main by default).
        withContext(callbackDispatcher) {
            resultCallback.success(
                mapOf(
                    "playbackUrl" to playbackUrl,
                    "licenseData" to licenseData,
                    "metadata" to metadata,
                    "providerLogo" to providerLogo,
                    "channelLogo" to channelLogo,
                )
            )
        }
    }

    suspend fun sendError() {
        withContext(callbackDispatcher) {
            // Code, message and details are all empty, so Flutter learns only that the call
            // failed.
            resultCallback.error("", "", "")
        }
    }

}
