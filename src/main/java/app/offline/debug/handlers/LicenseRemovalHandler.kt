/*
 * Runs OfflineDrmManager's removeAllLicenses on a background dispatcher when invoked; no result
 * callback is held, so the Flutter caller gets no reply.
 */
package app.offline.debug.handlers

import android.content.Context
import app.offline.drm.OfflineDrmManager
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LicenseRemovalHandler(
    private val context: Context,
    private val channel: MethodChannel,
    private val coroutineScope: CoroutineScope,
    private val processingDispatcher: CoroutineDispatcher = Dispatchers.Default
) {
    fun handleCall() {
        coroutineScope.launch(processingDispatcher) {
            // A new manager is built per call; exceptions are not caught here.
            OfflineDrmManager(context, channel).removeAllLicenses()
        }
    }
}
