package app.offline.callhandlers

import app.offline.engine.AssetIdHolder
import app.offline.engine.AssetUtils
import com.briridor.virtuososdk.client.IBackplane
import com.briridor.virtuososdk.client.IBackplaneDevice
import com.briridor.virtuososdk.client.Virtuoso
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Clears the downloaded assets, optionally after processing the devices registered on the backplane.
 *
 * Work runs on [processingDispatcher]; the result is delivered to [resultCallback] on [callbackDispatcher].
 */
class DeleteFromAllDevicesCallHandler(
    private val virtuoso: Virtuoso,
    private val assetIdHolder: AssetIdHolder,
    private val resultCallback: MethodChannel.Result,
    private val coroutineScope: CoroutineScope,
    private val processingDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main
) {

    /**
     * Clears the local asset cache. When Virtuoso is not authenticated, success is reported without clearing.
     */
    fun onCallDeleteAll() {
        // The authentication check and the clearing both run on processingDispatcher. Only the
        // reply switches to callbackDispatcher.
        coroutineScope.launch {
            withContext(processingDispatcher) {
                if (!AssetUtils.isVirtuosoAuthenticated(virtuoso)) {
                    sendResult(true)
                    return@withContext
                }

                // A failure while clearing is caught and reported as false, so it does not escape
                // the coroutine.
                runCatching {
                    clearCache()
                }.also { result ->
                    sendResult(result.isSuccess)
                }
            }
        }
    }

    /**
     * Processes the backplane devices, then clears the local cache and reports the outcome.
     */
    fun onCallDeleteFromAllDevice() {
        coroutineScope.launch(processingDispatcher) {
            try {
                // The observer may answer on any thread, and its lambda cannot suspend, so
                // clearing is relaunched on processingDispatcher.
                deleteDevicesFromBackplane { result ->
                    coroutineScope.launch(processingDispatcher) {
                        clearAndSend(result)
                    }
                }
            } catch (e: Throwable) {
                sendResult(false)
            }
        }
    }

    private fun deleteDevicesFromBackplane(callback: (result: Boolean) -> Unit) {
        val backplane = virtuoso.backplane
        try {
            backplane.fetchDevices(object : IBackplane.IBackplaneDevicesObserver {
                override fun onDevicesFound(devices: Array<out IBackplaneDevice>?) {
                    try {
                        if (devices != null) {
                            for (device in devices) {
                                if (!device.isCurrentDevice()) {
                                    backplane.registerDevice(device)
                                }
                            }
                        }
                    } catch (e: Throwable) {
                        // The first device that throws stops the loop, so the remaining devices
                        // are skipped and false is reported.
                        callback(false)
                        return
                    }
                    // A missing device list also counts as success.
                    callback(true)
                }
            })
        } catch (e: Throwable) {
            // Reached when registering the observer throws, so the caller still receives a result.
            callback(false)
        }
    }

    private suspend fun clearAndSend(result: Boolean) {
        // The cache is cleared whether or not the backplane step succeeded. The result and the
        // clearing outcome decide the reported value.
        val cleared = runCatching { clearCache() }.isSuccess
        withContext(callbackDispatcher) {
            sendResult(result && cleared)
        }
    }

    private fun clearCache() {
        virtuoso.assetManager.reload()
        assetIdHolder.clearAll()
    }

    private suspend fun sendResult(result: Boolean) {
        withContext(callbackDispatcher) {
            resultCallback.success(result)
        }
    }
}
