/*
 * Resets offline state on the default dispatcher. It reloads the asset manager, unregisters from
 * the backplane only when the device count is non-zero, and then clears the stored preferences.
 * Because these steps run in sequence, success(null) reaches Flutter only after the preferences
 * are cleared.
 */
package app.offline.callhandlers

import app.settings.SettingsStore
import com.briridor.virtuososdk.client.Virtuoso
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CleanUpCallHandler(
    val virtuoso: Virtuoso,
    val offlinePreferences: SettingsStore,
    val coroutineScope: CoroutineScope,
    val resultCallback: MethodChannel.Result,
    val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
    val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main
) {

    fun onCleanUpCalled() {
        coroutineScope.launch(defaultDispatcher) {
            virtuoso.assetManager.reload()
            if (virtuoso.backplane.deviceCount != 0) {
                // failures here are ignored so the clean-up still completes
                runCatching { virtuoso.backplane.unregister() }
            }
            offlinePreferences.clear()
            // The reply is posted on the callback dispatcher, which defaults to Main.
            withContext(callbackDispatcher) {
                resultCallback.success(null)
            }
        }
    }
}
