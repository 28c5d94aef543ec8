/*
 * Streams a diagnostic snapshot to a Flutter event channel. The snapshot holds the SDK version,
 * the engine state, whether downloads are enabled, the device id and the power status. onListen
 * stores the sink and subscribes to engine status changes only when Virtuoso is authenticated.
 * Each status change then builds a fresh map on the processing dispatcher and delivers it on the
 * callback dispatcher. onCancel clears the sink and unsubscribes.
 */
package app.offline.callhandlers

import release.ReleaseInfo
import com.briridor.virtuososdk.client.Virtuoso
import app.offline.engine.AssetUtils
import download.control.DownloadEngine
import download.control.DownloadStatus
import download.control.StatusListener
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DiagnosticStreamHandler(
    private val virtuoso: Virtuoso,
    private val engineStateController: DownloadEngine,
    private val coroutineScope: CoroutineScope,
    private val processingDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main
) : EventChannel.StreamHandler {

    private var eventSink: EventChannel.EventSink? = null

    private val engineObserver: StatusListener = object : StatusListener {
        override fun onStatusChanged(status: DownloadStatus) {
            buildAndSendDiagnosticModel(status)
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events

        if (AssetUtils.isVirtuosoAuthenticated(virtuoso)) {
            engineStateController.addListener(engineObserver)
        }

        // An initial snapshot with UNKNOWN state is always sent, so the listener gets one event
        // even when unauthenticated and no status listener is registered.
        buildAndSendDiagnosticModel(DownloadStatus.UNKNOWN)
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null

        engineStateController.removeListener(engineObserver)
    }

    private fun buildAndSendDiagnosticModel(status: DownloadStatus) {
        coroutineScope.launch {
            withContext(processingDispatcher) {
                val diagnosticData = mutableMapOf<String, Any>()
                diagnosticData["briridorSDKVersion"] = ReleaseInfo.releaseFullVersion
                diagnosticData["engineState"] = status.value
                diagnosticData["downloadEnabled"] = virtuoso.backplane.settings.isEnabled
                diagnosticData["deviceName"] = virtuoso.backplane.settings.deviceId
                diagnosticData["isPowerStatusOK"] = virtuoso.isPowerOk()

                // The sink is read at delivery time, so a snapshot still in flight when onCancel
                // runs is dropped instead of sent.
                withContext(callbackDispatcher) {
                    eventSink?.success(diagnosticData)
                }
            }
        }
    }
}
