package app.offline.callhandlers

import android.content.Context
import android.provider.Settings
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads the device name from system settings without blocking the caller thread.
 *
 * Settings access is executed on the provided processing dispatcher, and the MethodChannel result
 * is delivered on [callbackDispatcher].
 */
class DeviceNameCallHandler(
    private val context: Context,
    private val resultCallback: MethodChannel.Result,
    private val coroutineScope: CoroutineScope,
    private val processingDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main
) {

    /**
     * Captures the current device name and forwards it to Flutter.
     */
    fun onDeviceNameCalled() {
        coroutineScope.launch(processingDispatcher) {
            // The global setting is preferred; the system setting is the fallback when reading it fails.
            val deviceName = runCatching {
                // getDefault's argument is evaluated eagerly, so getSystemDeviceName() runs on
                // every call, even when this read succeeds. A null returned here counts as success
                // and is passed through.
                Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
            }.getOrDefault(getSystemDeviceName())

            withContext(callbackDispatcher) {
                resultCallback.success(deviceName)
            }
        }
    }

    private fun getSystemDeviceName(): String? =
        runCatching {
            // Any failure yields an empty string, so this fallback never throws.
            Settings.System.getString(context.contentResolver, "device_name")
        }.getOrDefault("")
}
