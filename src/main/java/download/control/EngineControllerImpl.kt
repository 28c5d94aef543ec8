/*
 * Connects app lifecycle events to the download engine service. onEngineReady marks the controller
 * RESUMED, registers the engine observer and binds the service; onAppPaused reverses those steps.
 * Pause and resume requests act only while RESUMED: with a bound service they run directly,
 * otherwise they are stored as one pending command that runs once the connection reports in.
 * Engine status codes from both the observer and the connection are mapped and posted on
 * callbackDispatcher, which updates the cached status and notifies the listeners.
 */
package download.control

import com.briridor.virtuososdk.client.EngineObserver
import com.briridor.virtuososdk.client.IService
import com.briridor.virtuososdk.client.Virtuoso
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EngineControllerImpl(
    private val virtuoso: Virtuoso,
    private val coroutineScope: CoroutineScope,
    private val processingDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main,
) : DownloadEngine {

    private val statusMapper by lazy {
        DownloadStatusMapper(virtuoso)
    }
    private val engineObserver by lazy {
        EngineStatusObserver()
    }

    /**
     * Written only inside postEngineState on callbackDispatcher; stays UNKNOWN until the first
     * post.
     */
    private var status: DownloadStatus = DownloadStatus.UNKNOWN

    override fun getStatus() = status

    private val observers = mutableSetOf<StatusListener>()

    private val connectionObserver = ServiceConnectionObserver()

    private val service: IService by lazy {
        virtuoso.service
    }

    /**
     * Holds at most one pending command, so a second request made before the connection arrives
     * overwrites the first.
     */
    private var engineCommand: DownloadCommand? = null

    private var appState = EngineState.PAUSED

    private fun isResumed() = appState == EngineState.RESUMED

    /**
     * The observer is cleared synchronously before the unbind, so a late onConnected no longer
     * reaches this controller.
     */
    private fun stopListenEngineEvents() {
        service.setConnectionObserver(null)
        coroutineScope.launch {
            withContext(processingDispatcher) {
                if (service.isBound) {
                    service.unbind()
                }
            }
        }
    }

    /**
     * Does nothing while PAUSED; runCatching discards any exception from the service call.
     */
    override fun pauseEngine() {
        if (isResumed()) {
            if (service.isBound) {
                runCatching { service.pauseDownloads() }
            } else {
                engineCommand = PauseDownloadsCommand(service)
                connectToEngine()
            }
        }
    }

    override fun removeListener(observer: StatusListener) {
        synchronized(observers) {
            observers.remove(observer)
        }
    }

    override fun addListener(observer: StatusListener) {
        // While PAUSED the listener is not registered at all.
        if (isResumed()) {
            synchronized(observers) {
                observers.add(observer)
                // The current status is delivered right away on callbackDispatcher and is read
                // when the coroutine runs, so it may be newer than at registration.
                coroutineScope.launch (callbackDispatcher) {
                    observer.onStatusChanged(status)
                }
            }
        }
    }

    override fun resumeEngine() {
        if (isResumed()) {
            if (service.isBound) {
                runCatching { service.resumeDownloads() }
            } else {
                engineCommand = ResumeDownloadsCommand(service)
                connectToEngine()
            }
        }
    }

    override fun onEngineReady() {
        appState = EngineState.RESUMED
        virtuoso.addObserver(engineObserver)
        connectToEngine()
    }

    /**
     * Unlike stopListenEngineEvents, the connection observer stays set here.
     */
    override fun onAppPaused() {
        appState = EngineState.PAUSED
        virtuoso.removeObserver(engineObserver)
        if (service.isBound) {
            service.unbind()
        }
    }

    private fun connectToEngine() {
        service.setConnectionObserver(connectionObserver)
        coroutineScope.launch {
            withContext(processingDispatcher) {
                service.bind()
            }
        }
    }

    /**
     * Called only from onConnected. The command is cleared before it runs so it executes once, and
     * the service is unbound afterwards if the app paused while waiting.
     */
    private fun executeCommandAndDisconnectIfNeeded() {
        if (engineCommand != null) {
            val command: DownloadCommand = engineCommand!!
            engineCommand = null
            command.execute()
            if (appState == EngineState.PAUSED) {
                stopListenEngineEvents()
            }
        }
    }

    /**
     * The synchronized block guards the listener set against add and remove calls from other
     * threads during iteration.
     */
    private fun postEngineState(newStatus: DownloadStatus) {
        coroutineScope.launch {
            withContext(callbackDispatcher) {
                status = newStatus
                synchronized(observers) {
                    observers.forEach { it.onStatusChanged(newStatus) }
                }
            }
        }
    }

    inner class ServiceConnectionObserver : IService.IConnectionObserver {
        override fun onConnected() {
            if (service.isBound) {
                // The mapped status is posted before any pending command runs.
                postEngineState(statusMapper.toStatus(service.status))
                executeCommandAndDisconnectIfNeeded()
            }
        }

        override fun onDisconnected() {
        }
    }

    inner class EngineStatusObserver : EngineObserver() {
        override fun engineStatusChanged(engineStatus: Int) {
            val newStatus = statusMapper.toStatus(engineStatus)
            postEngineState(newStatus)
        }
    }

    enum class EngineState {
        RESUMED,
        PAUSED,
    }
}
