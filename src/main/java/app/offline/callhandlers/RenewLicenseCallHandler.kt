package app.offline.callhandlers

import android.content.Context
import app.offline.drm.OfflineDrmManager
import app.offline.engine.AssetUtils
import com.briridor.virtuososdk.client.Virtuoso
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handles the case where an offline DRM asset needs its license renewed.
 *
 * Flutter calls [onRenewLicenseCalled] to trigger the DRM renewal flow.
 * The handler validates the Virtuoso session, requests the license via
 * [OfflineDrmManager], and sends back the resulting license state integer —
 * { 0: license not valid, 1: license valid, 2: request not possible or failed }.
 */

class RenewLicenseCallHandler(
    private val virtuoso: Virtuoso,
    private val resultCallback: MethodChannel.Result,
    private val channel: MethodChannel,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val processingDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    /**
     * Parses the incoming Flutter method call arguments and launches
     * the license logic on the processing dispatcher.
     */
    fun onRenewLicenseCalled(arguments: Any?) {
        // Parsing runs on the processing dispatcher. If the RenewLicenseRequest constructor throws
        // on a malformed payload, Flutter still gets state 2 and is not left without a reply.
        coroutineScope.launch(processingDispatcher) {
            runCatching {
                RenewLicenseRequest(arguments)
            }.onFailure {
                sendResult(buildLicenseParams(2))
            }.onSuccess { request ->
                renewLicense(request)
            }
        }
    }

    suspend fun renewLicense(request: RenewLicenseRequest) {
        // Every path through this method calls sendResult exactly once, so each call from Flutter
        // gets one answer.
        if (!AssetUtils.isVirtuosoAuthenticated(virtuoso)) {
            sendResult(buildLicenseParams(2))
            return
        }

        var additionalParam: String? = null

        // Any throw from building OfflineDrmManager or from the request collapses to state 2.
        val licenseState = runCatching {
            val drmResult = OfflineDrmManager(context, channel).requestOfflineLicense(
                request.assetId,
                request.manifestUrl,
                request.token,
                request.drmContentId,
            )
            // This is set only after the request returns, so a failed request never sends an
            // additionalParam.
            additionalParam = drmResult.additionalParam
            if (drmResult.isLicenseValid) 1
            else 0
        }.getOrDefault(2)

        sendResult(buildLicenseParams(licenseState, additionalParam))
    }

    /**
     * Constructs the Map to send back to Flutter.
     * Only includes the additionalParam for license state 0.
     */
    fun buildLicenseParams(licenseState: Int, additionalParam: String? = null): Map<String, Any> {
        return mutableMapOf<String, Any>("licenseState" to licenseState).apply {
            // With a null additionalParam or any state other than 0, the map holds only
            // licenseState. For example, (1, "x") gives {licenseState=1}.
            if (additionalParam != null && licenseState == 0) {
                put("additionalParam", additionalParam)
            }
        }
    }

    suspend fun sendResult(params: Map<String, Any>) {
        val logMessage = "RenewLicenseCallHandler. sendResult: $params"
        // Hop to the callback dispatcher to deliver the result to Flutter
        withContext(callbackDispatcher) {
            resultCallback.success(params)
        }
    }

    /**
     * Extracts the required parameters for DRM renewal from the Flutter payload.
     */
    inner class RenewLicenseRequest(arguments: Any?) : AssetRecord(arguments) {
        val manifestUrl = getString("manifestUrl")
        val token = getString("token")
        val drmContentId = getString("drmContentId")
    }
}
