/*
 * Forwards each engine status value to a Flutter event channel. The status listener is registered
 * when a listener attaches, or when the engine reports ready while a sink is already set. Every
 * status change posts status.value on the callback dispatcher. onCancel clears the sink and
 * removes the listener.
 */
package app.offline.callhandlers

import app.offline.engine.EngineLifecycle
import download.control.DownloadEngine
import download.control.DownloadStatus
import download.control.StatusListener
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent

class EngineStateStreamHandler(
    private val engineStateController: DownloadEngine,
    private val coroutineScope: CoroutineScope,
    private val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main,
) : EventChannel.StreamHandler, KoinComponent, EngineLifecycle {

    private var eventSink: EventChannel.EventSink? = null

    private val engineObserver: StatusListener = object : StatusListener {
        override fun onStatusChanged(status: DownloadStatus) {
            val message =
                "EngineStateStreamHandler. engineStatusChanged: $status engineStateEvents is null: ${eventSink == null}"

            // Delivery is switched to the callback dispatcher, and the sink is read there, so a
            // change arriving after onCancel sends nothing.
            coroutineScope.launch(callbackDispatcher) {
                eventSink?.success(status.value)
            }
        }
    }

    override fun onEngineReady() {
        // With no sink, registration waits for onListen, which registers the observer itself.
        if (eventSink != null) {
            registerObserver()
        } //else ignore cause we are waiting for someone to listen to the stream
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        registerObserver()
    }

    private fun registerObserver() {
        engineStateController.addListener(engineObserver)
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
        engineStateController.removeListener(engineObserver)
    }
}
