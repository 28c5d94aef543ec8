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

    private var status: DownloadStatus = DownloadStatus.UNKNOWN

    override fun getStatus() = status

    private val observers = mutableSetOf<StatusListener>()

    private val connectionObserver = ServiceConnectionObserver()

    private val service: IService by lazy {
        virtuoso.service
    }

    private var engineCommand: DownloadCommand? = null

    /**
     * Starts PAUSED, so pause, resume and addObserver calls are dropped, not queued, until
     * onEngineReady.
     */
    private var appState = EngineState.PAUSED

    private fun isResumed() = appState == EngineState.RESUMED

    private fun describeState(): String {
        return "appState: $appState isBound: ${service.isBound} ${observers.size} engineCommand: $engineCommand"
    }

    private fun stopListenEngineEvents() {
        val message = "EngineControllerImpl. stopListenEngineEvents() called ${describeState()}"
        service.setConnectionObserver(null)
        coroutineScope.launch {
            withContext(processingDispatcher) {
                if (service.isBound) {
                    service.unbind()
                }
            }
        }
    }

    override fun pauseEngine() {
        val message = "EngineControllerImpl. pauseEngine() called. ${describeState()}"
        if (isResumed()) {
            if (service.isBound) {
                // Failures from the engine are swallowed; the caller gets no error.
                runCatching { service.pauseDownloads() }
            } else {
                // Only one pending command is held; a later pause or resume before connecting
                // replaces this one.
                engineCommand = PauseDownloadsCommand(service)
                connectToEngine()
            }
        }
    }

    override fun removeListener(observer: StatusListener) {
        val message = "EngineControllerImpl. removeObserver() called ${describeState()}"
        synchronized(observers) {
            observers.remove(observer)
        }
    }

    override fun addListener(observer: StatusListener) {
        val message = "EngineControllerImpl. addObserver() called ${describeState()}"
        if (isResumed()) {
            synchronized(observers) {
                observers.add(observer)
                // New observers get the current status right away rather than waiting for the next
                // change.
                coroutineScope.launch (callbackDispatcher) {
                    observer.onStatusChanged(status)
                }
            }
        }
    }

    override fun resumeEngine() {
        val message = "EngineControllerImpl. resumeEngine() called. ${describeState()}"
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
        val message = "EngineControllerImpl. onActivityResumed() called ${describeState()}"
        appState = EngineState.RESUMED
        virtuoso.addObserver(engineObserver)
        connectToEngine()
    }

    override fun onAppPaused() {
        val message = "EngineControllerImpl. onAppPaused() called ${describeState()}"
        appState = EngineState.PAUSED
        virtuoso.removeObserver(engineObserver)
        if (service.isBound) {
            service.unbind()
        }
    }

    private fun connectToEngine() {
        val message = "EngineControllerImpl. connectToEngine() called ${describeState()}"
        // The observer is set before binding so the connected callback reaches this controller.
        service.setConnectionObserver(connectionObserver)
        coroutineScope.launch {
            withContext(processingDispatcher) {
                service.bind()
            }
        }
    }

    private fun executeCommandAndDisconnectIfNeeded() {
        if (engineCommand != null) {
            val message = "EngineControllerImpl. executeEngineCommandAndDisconnectIfNeeded() called. ${describeState()}"
            // Cleared before execute, so a repeated connected callback cannot run it twice, and a
            // throwing command is not retried.
            val command: DownloadCommand = engineCommand!!
            engineCommand = null
            command.execute()
            // If the app paused while the bind was pending, the command still runs, then the
            // service is unbound.
            if (appState == EngineState.PAUSED) {
                stopListenEngineEvents()
            }
        }
    }

    private fun postEngineState(newStatus: DownloadStatus) {
        coroutineScope.launch {
            withContext(callbackDispatcher) {
                val message = "EngineControllerImpl. postEngineState: ${newStatus.value} ${describeState()}"
                // status is written on callbackDispatcher (Main by default), the same thread that
                // notifies observers.
                status = newStatus
                synchronized(observers) {
                    observers.forEach { it.onStatusChanged(newStatus) }
                }
            }
        }
    }

    inner class ServiceConnectionObserver : IService.IConnectionObserver {
        override fun onConnected() {
            val message = "EngineControllerImpl. connected called. Service bound: ${service.isBound} ${describeState()}"
            if (service.isBound) {
                // Listeners get the status at connect time before any pending command changes it.
                postEngineState(statusMapper.toStatus(service.status))
                executeCommandAndDisconnectIfNeeded()
            }
        }

        override fun onDisconnected() {
            val message = "EngineControllerImpl. disconnected called. Service bound: ${service.isBound} ${describeState()}"
        }
    }

    inner class EngineStatusObserver : EngineObserver() {
        override fun engineStatusChanged(engineStatus: Int) {
            val newStatus = statusMapper.toStatus(engineStatus)
            val message = "EngineControllerImpl. engineStatusChanged: $engineStatus mappedTo $newStatus ${describeState()}"
            postEngineState(newStatus)
        }
    }

    enum class EngineState {
        RESUMED,
        PAUSED,
    }
}
