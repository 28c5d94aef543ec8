/*
 * Counts stored download assets across five engine asset lists. When all of them are empty, it
 * unregisters the device, clears the held asset ids and notifies the Flutter side. The counting
 * runs on the processing dispatcher inside the given scope. Only the channel call moves to the
 * callback dispatcher, Main by default, because Flutter channel calls must run on the platform
 * thread.
 */
package app.offline.engine

import android.util.Log
import app.offline.ProcessUtils
import com.briridor.virtuososdk.client.Virtuoso
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShutdownChecker(
    private val virtuoso: Virtuoso,
    private val assetIdHolder: AssetIdHolder,
    private val channel: MethodChannel,
    private val coroutineScope: CoroutineScope,
    private val processingDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main,
) {
    /**
     * Returns at once, before the check has run. Nothing happens while the engine is not
     * authenticated.
     */
    fun checkAndShutdownIfEmpty() {
        coroutineScope.launch {
            withContext(processingDispatcher) {
                if (AssetUtils.isVirtuosoAuthenticated(virtuoso)) {
                    // The sum of the row counts from all five queries, used only to test for zero.
                    // For example, counts of 0, 0, 2, 0 and 0 give 2, so no shutdown happens. An
                    // asset that appears in two lists counts twice, which cannot change that test.
                    var result = 0
                    // use closes each cursor even when reading its count throws.
                    virtuoso.assetManager.queryFiltered(AssetUtils.ID_PROJECTION, null, null).use { cursor ->
                        result += cursor.count
                        Log.d("OfflineEngine", "BriridorEngineShutdownChecker there general ${cursor.count}")
                    }
                    virtuoso.assetManager.completedAssets.queryFiltered(AssetUtils.ID_PROJECTION, null, null).use { cursor ->
                        result += cursor.count
                        Log.d("OfflineEngine", "BriridorEngineShutdownChecker there expired ${cursor.count}")
                    }
                    virtuoso.assetManager.queue.queryFiltered(AssetUtils.ID_PROJECTION, null, null).use { cursor ->
                        result += cursor.count
                        Log.d("OfflineEngine", "BriridorEngineShutdownChecker there queue ${cursor.count}")
                    }
                    virtuoso.assetManager.pendingAssets.queryFiltered(AssetUtils.ID_PROJECTION, null, null).use { cursor ->
                        result += cursor.count
                        Log.d("OfflineEngine", "BriridorEngineShutdownChecker there deferred ${cursor.count}")
                    }
                    virtuoso.assetManager.activeAssets.queryFiltered(AssetUtils.ID_PROJECTION, null, null).use { cursor ->
                        result += cursor.count
                        Log.d("OfflineEngine", "BriridorEngineShutdownChecker there parserQueue ${cursor.count}")
                    }
                    "BriridorEngineShutdownChecker there $result items. : ${ProcessUtils.getThreadInfo()}"
                    if (result == 0) {
                        "BriridorEngineShutdownChecker there is no downloads. Unregister device. : ${ProcessUtils.getThreadInfo()}"
                        // Authentication is checked again just before unregistering, since queries
                        // take time. runCatching swallows any unregister failure, so clearing and
                        // the notification still happen.
                        if (AssetUtils.isVirtuosoAuthenticated(virtuoso)) {
                            runCatching {
                                virtuoso.backplane.unregister()
                            }
                        }
                        // Runs whether or not unregister succeeded or was attempted.
                        assetIdHolder.clearAll()
                        withContext(callbackDispatcher) {
                            // The null callback means any reply from the Dart side is ignored.
                            channel.invokeMethod("lastDownloadRemoved", null, null)
                        }
                    }
                }
            }
        }
    }
}
