package app.offline.callhandlers

import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ErrorStreamHandler(
    /**
     * Coroutine scope for handling flows in the stream event handler.
     */
    private val coroutineScope: CoroutineScope,
    /**
     * Coroutine dispatcher for executing results on the main thread.
     */
    private val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main,
) : EventChannel.StreamHandler {

    /**
     * Event sink for sending data to the listening side via the event channel.
     */
    private var eventSink: EventChannel.EventSink? = null

    /**
     * The [EventChannel.StreamHandler] implementation.
     *
     * Called when first listening starts and gets the events sink.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    /**
     * The [EventChannel.StreamHandler] implementation.
     *
     * Called when listening is canceled and resets the events sink.
     */
    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /**
     * Errors that arrive while nothing is listening are discarded, not queued.
     */
    fun onError(error: DownloadError) {
        val message = "ErrorStreamHandler.onError: $error"
        eventSink?.let {
            // The sink is captured before the launch, so an error already dispatched still reaches
            // that sink even if onCancel runs first.
            sendError(it, error.toMap())
        }
    }

    private fun sendError(sink: EventChannel.EventSink, value: Any?) {
        coroutineScope.launch {
            withContext(callbackDispatcher) {
                sink.success(value)
            }
        }
    }
}
