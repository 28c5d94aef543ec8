package app.offline.callhandlers

import android.os.Environment
import android.os.StatFs
import app.offline.engine.AssetUtils
import app.offline.engine.EngineLifecycle
import com.briridor.virtuososdk.client.EngineObserver
import com.briridor.virtuososdk.client.IIdentifier
import com.briridor.virtuososdk.client.QueueObserver
import com.briridor.virtuososdk.client.Virtuoso
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Streams storage space usage to Flutter as an [EventChannel] sink.
 *
 * Flutter subscribes via [onListen] and the handler observes Virtuoso SDK
 * state changes. Each change triggers [buildSpaceModelAndSend] which sends
 * the used, available and total space to the Flutter event sink.
 *
 * [onEngineReady] registers the observers without waiting for [onListen].
 */
class SpaceStreamHandler(
    private val virtuoso: Virtuoso,
    private val coroutineScope: CoroutineScope,
    private val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val processingDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : EventChannel.StreamHandler, EngineLifecycle {

    // EventSink used to push results back to the Flutter side
    private var eventSink: EventChannel.EventSink? = null

    /**
     * Lazy single instances let onCancel remove the same objects that registerObservers added.
     */
    private val engineObserver by lazy { EngineStateObserver() }
    private val queueObserver by lazy { QueueStateObserver() }

    /** Registers SDK observers. */
    override fun onEngineReady() {
        // This can run before any sink exists. Refreshes triggered then are dropped while
        // eventSink is null.
        registerObservers()
    }

    /**
     * Called by Flutter when storage monitoring is needed.
     * Sends an immediate storage snapshot and registers SDK observers.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        this.eventSink = events
        // The snapshot is sent before registering observers, so the listener gets a value even if
        // no SDK event ever fires.
        buildSpaceModelAndSend()
        registerObservers()
    }

    /**
     * Called by Flutter when the stream is cancelled.
     * Removes SDK observers to avoid unnecessary work.
     */
    override fun onCancel(arguments: Any?) {
        // Clearing the sink first means a refresh already in flight delivers nothing.
        this.eventSink = null
        // This uses the same authentication guard as registration, so observers are removed only
        // under the condition they were added.
        if (AssetUtils.isVirtuosoAuthenticated(virtuoso)) {
            virtuoso.removeObserver(engineObserver)
            virtuoso.removeObserver(queueObserver)
        }
    }

    private fun registerObservers() {
        if (AssetUtils.isVirtuosoAuthenticated(virtuoso)) {
            virtuoso.addObserver(engineObserver)
            virtuoso.addObserver(queueObserver)
        }
    }

    private fun buildSpaceModelAndSend() {
        coroutineScope.launch {
            withContext(processingDispatcher) {
                // The SDK reports these values in mebibytes
                val usedMebibytes = virtuoso.getStorageUsed()
                val availableMebibytes = virtuoso.getAvailableStorage()

                // If the constant is 1,048,576, then 512 mebibytes becomes 536,870,912 bytes.
                val usedSpace = usedMebibytes * AssetValue.BYTES_PER_MEBIBYTE
                val availableSpace = availableMebibytes * AssetValue.BYTES_PER_MEBIBYTE
                // Total comes from StatFs on the data partition, not from the SDK, so used plus
                // available need not equal total.
                val totalSpace = getTotalStorageBytes()

                sendResult(mapOf(
                    "usedSpace" to usedSpace,
                    "availableSpace" to availableSpace,
                    "totalSpace" to totalSpace,
                ))
            }
        }
    }

    private fun getTotalStorageBytes(): Long {
        val stat = StatFs(Environment.getDataDirectory().path)
        // The Long variants keep large volumes from overflowing the Int block count or size.
        return stat.blockCountLong * stat.blockSizeLong
    }

    suspend fun sendResult(params: Map<String, Long>) {
        // Deliver events to the sink on the callback dispatcher.
        withContext(callbackDispatcher) {
            // A null sink, before onListen or after onCancel, silently drops the result.
            eventSink?.success(params)
        }
    }

    /** Triggers a storage refresh on engine events. */
    private inner class EngineStateObserver : EngineObserver() {
        /**
         * Each callback rebuilds and sends a full snapshot, so a burst of events sends one map per
         * event.
         */
        override fun assetExpired(identifier: IIdentifier?) {
            this@SpaceStreamHandler.buildSpaceModelAndSend()
        }

        override fun assetDeleted(first: String?, second: String?) {
            this@SpaceStreamHandler.buildSpaceModelAndSend()
        }
    }

    /** Triggers a storage refresh on queue events. */
    private inner class QueueStateObserver : QueueObserver() {
        override fun enginePerformedProgressUpdateDuringDownload(identifier: IIdentifier?) {
            this@SpaceStreamHandler.buildSpaceModelAndSend()
        }

        override fun engineCompletedDownloadingAsset(identifier: IIdentifier?) {
            this@SpaceStreamHandler.buildSpaceModelAndSend()
        }
    }
}
