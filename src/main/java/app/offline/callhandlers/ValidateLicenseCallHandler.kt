/*
 * Answers a license-validation call from a Flutter channel with a map holding one licenseState
 * integer. Argument parsing and the asset lookup run on the processing dispatcher, and the map is
 * returned to the channel result on the callback dispatcher. Bad arguments, an unauthenticated
 * engine, no assets found for the id, or an error thrown during the lookup all collapse to state
 * 2.
 */
package app.offline.callhandlers

import android.content.Context
import app.offline.drm.OfflineDrmManager
import app.offline.engine.AssetUtils
import com.briridor.virtuososdk.client.IIdentifier
import com.briridor.virtuososdk.client.Virtuoso
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import timber.log.Timber

class ValidateLicenseCallHandler(
    private val virtuoso: Virtuoso,
    private val context: Context,
    private val resultCallback: MethodChannel.Result, private val channel: MethodChannel,
    private val coroutineScope: CoroutineScope,
    private val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val processingDispatcher: CoroutineDispatcher = Dispatchers.IO
) : KoinComponent {

    /**
     * Built on first use with the context and channel, so it is only created once an authenticated
     * check reaches the entitlement lookup.
     */
    private val stateProvider : OfflineDrmManager by lazy { OfflineDrmManager(context, channel) }

    private fun licenseStateMap(licenseState: Int): Map<String, Int> {
        return mapOf("licenseState" to licenseState)
    }

    suspend fun sendResult(map: Map<String, Int>) {
        // Posted on the callback dispatcher, Main by default, so the channel result is always
        // answered from there.
        withContext(callbackDispatcher) {
            resultCallback.success(map)
        }
    }

    fun onValidateLicenseCalled(args: Any?) {
        coroutineScope.launch(processingDispatcher) {
            val input = try {
                AssetRecord(args)
            } catch (e: Throwable) {
                null
            }

            if (input == null) {
                sendResult(licenseStateMap(2))
                return@launch
            }

            validateLicense(input)
        }
    }

    // License state codes: 2 when no state can be determined, 1 for a valid license, 0 otherwise.
    suspend fun validateLicense(asset: AssetRecord) {
        if (!AssetUtils.isVirtuosoAuthenticated(virtuoso)) {
            Timber.d("validateLicense called. Virtuoso not authenticated! assetId: ${asset.assetId}")
            val map = licenseStateMap(2)
            sendResult(map)
            return
        }

        val licenseState = try {
            // A null lookup is treated as an empty list, which leads to state 2.
            val identifiers = virtuoso.assetManager.findAssetsByGroup(asset.assetId) ?: listOf<IIdentifier>()

            // The entitlement is queried before the emptiness check, so it runs even when the
            // answer will be 2. An exception thrown here also ends in 2.
            val isEntitlementValid = stateProvider.hasValidLicense(asset.assetId)

            // For example, two identifiers found with hasValidLicense false gives 0, so the reply
            // is licenseState 0.
            if (identifiers.isEmpty()) {
                2
            } else {
                if (isEntitlementValid) {
                   1
                } else {
                   0
                }
            }
        } catch (e: Throwable) {
            null
        }

        if (licenseState == null) {
            Timber.e("validateLicense failed for assetId: ${asset.assetId}")
        }

        // Null from the catch block falls back to 2, the same code used when no state can be
        // determined.
        val value = licenseState ?: 2

        Timber.d("validateLicense called. LicenseState: $value for: ${asset.assetId}")

        val map = licenseStateMap(value)
        sendResult(map)
    }
}
