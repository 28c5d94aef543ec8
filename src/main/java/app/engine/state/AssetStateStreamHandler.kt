/*
 * Forwards per-asset download states to a Flutter event channel. Two SDK observers and the public
 * send methods all feed sendStateWithTimeOutCheck, which runs on processDispatcher. It drops a
 * state equal to the last one recorded for that asset, and it holds back other states that arrive
 * within 3 s of a timeout error. sendState records the state and posts the built params on
 * callbackDispatcher. Observers are added in onListen, or in onEngineReady when a sink exists, and
 * onCancel removes them and clears the recorded states.
 */
package app.engine.state

import app.offline.ProcessUtils.getThreadInfo
import app.offline.engine.EngineLifecycle
import app.offline.engine.TitleCardEngineObserver
import app.offline.engine.TitleCardQueueObserver
import com.briridor.virtuososdk.client.Virtuoso
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

class AssetStateStreamHandler(private val virtuoso: Virtuoso, private val coroutineScope: CoroutineScope,
                              private val processDispatcher: CoroutineDispatcher = Dispatchers.Default,
                              private val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main
)
	: EventChannel.StreamHandler,
	EngineLifecycle {
	override fun onEngineReady() {
		if (eventSink != null) {
			registerCallbacks()
		}
	}

	private var eventSink: EventChannel.EventSink? = null

	private val timestamps: MutableMap<String, Long> = ConcurrentHashMap()

	private val lastKnownStates: MutableMap<String, DownloadState> = ConcurrentHashMap()

	override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
		"AssetStateStreamHandler. onListen: $arguments ${sink.hashCode()} ${sink}".log()
		// Clearing the recorded states lets the first state of each asset reach a new listener
		// even if it matches the last one sent to an earlier listener.
		lastKnownStates.clear()
		eventSink = sink
		registerCallbacks()
	}

	override fun onCancel(arguments: Any?) {
		"AssetStateStreamHandler. onCancel: $arguments ${getThreadInfo()}".log()
		eventSink = null
		virtuoso.removeObserver(intStateHandler)
		virtuoso.removeObserver(integerStateHandler)
		lastKnownStates.clear()
	}

	private val intStateHandler = TitleCardEngineObserver { assetId:String, assetState:DownloadState, downloadState:Int? ->
		sendStateWithTimeOutCheck(assetId, assetState, downloadState)
	}

	private val integerStateHandler = TitleCardQueueObserver { assetId:String, assetState:DownloadState, downloadState:Int? ->
		sendStateWithTimeOutCheck(assetId, assetState, downloadState)
	}

	fun registerCallbacks() {
		virtuoso.addObserver(intStateHandler)
		virtuoso.addObserver(integerStateHandler)
	}

	fun sendWaitingState(assetId: String) {
		sendStateWithTimeOutCheck(assetId, DownloadState.WAITING)

	}

	fun sendErrorState(errorType: FailureType, assetId: String) {
		val state = when (errorType) {
			// Only the other failure types become ERROR_TIMEOUT, which starts the 3 s hold-back
			// window for that asset.
			FailureType.LICENSE, FailureType.DPS, FailureType.ENGINE_START_FAILURE -> DownloadState.DEFAULT
			else -> DownloadState.ERROR_TIMEOUT
		}
		sendStateWithTimeOutCheck(assetId, state)
	}


	suspend fun sendState(assetId: String, state: DownloadState, processState: Int?) {
		// The state is recorded before the sink check, so it suppresses a repeat even when no
		// listener is attached.
		lastKnownStates[assetId] = state
		val params = AssetStateParams.buildStateParams(assetId, state, processState)

		"AssetStateStreamHandler. sendState: $params downloadState: $processState".log()

		withContext(callbackDispatcher)
		{
			// The default callbackDispatcher is Main, the Android main thread, where Flutter event
			// sinks are called.
			eventSink?.success(params)
		}
	}

	fun sendStateWithTimeOutCheck(assetId: String, downloadState: DownloadState, processState: Int? = null
	) {
		coroutineScope.launch(processDispatcher)
		{
			val lastKnownState = lastKnownStates[assetId]
			"AssetStateStreamHandler. sendStateWD: $downloadState last known state: $lastKnownState for $assetId".log()
			if (lastKnownState == downloadState) return@launch
			if (downloadState == DownloadState.ERROR_TIMEOUT) {
				// The timeout error itself is never delayed; its time starts the window for later
				// states of the same asset.
				timestamps[assetId] = System.currentTimeMillis()
				sendState(assetId, downloadState, processState)
				return@launch
			}
			val currentTimeMillis = System.currentTimeMillis()
			// With no timeout yet, the gap is the current time minus 0, so no delay applies. After
			// a timeout at 10000 ms, a state at 11200 ms gives a gap of 1200, a delay of 1800, and
			// is sent at about 13000 ms.
			val timeGap = currentTimeMillis - (timestamps[assetId] ?: 0)
			// states arriving within 3 s of the last timeout error are held back
			if (timeGap <= 3000L) {
				delay(3000L - timeGap)
			}
			sendState(assetId, downloadState, processState)
		}

	}
}
