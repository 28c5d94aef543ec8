/*
 * Reads or sets whether downloads over mobile data are allowed, using the Virtuoso bandwidth limit
 * as the flag. A limit of -1 means enabled, and switching it off writes 0. With a null argument
 * the handler only reports the current state. With an argument it writes the new limit, applies
 * the settings and reports the new state. Every reply goes back as 1 or 0 on the callback
 * dispatcher.
 */
package app.offline.callhandlers

import com.briridor.virtuososdk.client.Virtuoso
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CurrentMobileDownloadingCallHandler(
    val virtuoso: Virtuoso,
    val resultCallback: MethodChannel.Result,
    val coroutineScope: CoroutineScope,
    val processingDispatcher: CoroutineDispatcher = Dispatchers.Default,
    val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main
) {

    // a value of -1 marks mobile downloading as enabled
    fun isMobileDownloadingEnabled(): Boolean {
        return virtuoso.settings.bandwidthLimit == -1L
    }

    fun onCalled(y: Any?) {
        coroutineScope.launch(processingDispatcher) {
            if (y == null) { // return mobile download current state
                sendResult(isMobileDownloadingEnabled())
            } else {
                // Only the Int 1 enables, and any other Int disables. A non-Int argument such as
                // "1" makes the cast throw, so the current state is kept and rewritten.
                val enableMobileDowndload = runCatching { (y as Int) == 1 }
                    .getOrDefault(isMobileDownloadingEnabled())
                val bandwidthLimit: Long = if (enableMobileDowndload) -1L else 0L
                val settings = virtuoso.settings
                settings.setBandwidthLimit(bandwidthLimit)
                settings.applySettings()
                sendResult(enableMobileDowndload)
            }
        }
    }

    suspend fun sendResult(v: Boolean) {
        withContext(callbackDispatcher) {
            resultCallback.success(if (v) 1 else 0)
        }
    }
}
