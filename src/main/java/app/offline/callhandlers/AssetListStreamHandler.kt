/*
 * Streams the offline asset catalogue to a Flutter event channel and answers one-off list
 * requests. buildAssetList reads the engine's filtered and completed asset cursors into maps, then
 * appends placeholder maps for assets still being added. Engine and queue observer callbacks
 * either rebuild and send the whole list or send a single-asset state or progress event. Lists are
 * built on the processing dispatcher and delivered on the callback dispatcher. knownAssetIds and
 * pendingAssets are shared across coroutines under their own locks, and eventSink is set in
 * onListen and cleared in onCancel.
 */
package app.offline.callhandlers

import android.content.Context
import android.database.Cursor
import app.engine.state.AssetStateParams
import app.engine.state.DownloadState
import app.engine.state.ExpirationCalculator
import app.engine.state.MetadataAssetWrapper
import app.offline.AssetMetadata
import app.offline.DownloadProgressKt.getDownloadingProgress
import app.offline.DownloadProgressKt.toPercent
import app.offline.engine.AssetIdHolder
import app.offline.engine.AssetInfoIndexHolder
import app.offline.engine.AssetStatusMapper
import app.offline.engine.AssetUtils
import app.offline.engine.EngineLifecycle
import com.google.gson.Gson
import com.briridor.virtuososdk.client.EngineObserver
import com.briridor.virtuososdk.client.IAsset
import com.briridor.virtuososdk.client.IAssetManager
import com.briridor.virtuososdk.client.IIdentifier
import com.briridor.virtuososdk.client.ISegmentedAsset
import com.briridor.virtuososdk.client.QueueObserver
import com.briridor.virtuososdk.client.Virtuoso
import data.cursor.forEachRow
import data.cursor.getDoubleOrNull
import data.cursor.getIntOrNull
import data.cursor.getLongOrNull
import data.cursor.getStringOrNull
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The two dispatchers can be injected; by default work runs on Default and replies and events go
 * out on Main.
 */
class AssetListStreamHandler(
    private val virtuoso: Virtuoso,
    private val context: Context,
    private val assetIdHolder: AssetIdHolder,
    private val coroutineScope: CoroutineScope,
    private val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val processingDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : EventChannel.StreamHandler, EngineLifecycle {
    /**
     * Null before onListen and after onCancel; while it is null, sendEvent drops every event.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Holds the ids from the most recent full list, so engineStartedDownloadingAsset can choose
     * between a single state update and a full rebuild.
     */
    private val knownAssetIds = mutableSetOf<String>()
    /**
     * Placeholder maps keyed by asset id for assets announced before the engine lists them;
     * entries leave when the id shows up in a cursor, on onAssetAdded, or on deletion.
     */
    private val pendingAssets = mutableMapOf<String, Map<String, Any?>>()

    /**
     * Created lazily and then reused, so removeObserver in onCancel removes the same instances
     * that registerObservers added.
     */
    private val assetStateHolder by lazy { EngineObserverImpl() }
    private val progressHolder by lazy { QueueObserverImpl() }
    private val stateMapper by lazy { AssetStatusMapper() }
    private val progressCalculator by lazy { ExpirationCalculator() }

    private fun sendFullAssetList() {
        coroutineScope.launch(processingDispatcher) {
            val list = buildAssetList()
            val event = StreamEvent.FullAssetListEvent(list)
            sendEvent(event)
        }
    }

    /**
     * Dropping the placeholder before the rebuild means that, if the engine does not list the id
     * yet, the asset vanishes from the list until a cursor returns it.
     */
    fun onAssetAdded(assetBeingAdded: AssetDetails) {
        coroutineScope.launch(processingDispatcher) {
            synchronized(pendingAssets) {
                pendingAssets.remove(assetBeingAdded.assetId)
            }
            sendFullAssetList()
        }
    }

    /**
     * The WAITING placeholder lets the asset appear in the next full list before the engine
     * reports it.
     */
    fun onAssetBeingAdded(
        assetBeingAdded: AssetDetails,
    ) {
        val message = "ListOfAssetsStreamHandler. onAssetBeingAdded: $assetBeingAdded"
        coroutineScope.launch(processingDispatcher) {
            synchronized(pendingAssets) {
                pendingAssets[assetBeingAdded.assetId] = buildWaitingAssetMap(assetBeingAdded)
            }
            sendFullAssetList()
        }
    }

    /**
     * Replies once through the method-channel result rather than the event sink, posting success
     * on the callback dispatcher.
     */
    fun onListRequested(resultCallback: io.flutter.plugin.common.MethodChannel.Result) {
        coroutineScope.launch(processingDispatcher) {
            val list = buildAssetList()
            withContext(callbackDispatcher) { resultCallback.success(list) }
        }
    }

    /**
     * Converts one cursor row into a map and appends it; the id goes into seen only when a map is
     * produced, so a skipped row cannot suppress a pending placeholder with the same id.
     */
    private fun readCursorRow(
        cursor: Cursor,
        idx: AssetInfoIndexHolder,
        manager: IAssetManager,
        assetId: String,
        result: MutableList<Map<String, Any?>>,
        seen: MutableSet<String>,
    ) {
        // A parse exception or a null result from Gson (for example a null column) skips the row
        // entirely.
        var metadataAsset = runCatching {
            val json = cursor.getStringOrNull(idx.metadataColumn)
            Gson().fromJson(json, MetadataAssetWrapper::class.java)
        }.getOrNull() ?: return
        val metadata = metadataAsset.hgoMetadata
        // Every missing numeric column falls back to zero rather than dropping the row.
        val currentSize = cursor.getLongOrNull(idx.currentSizeColumn) ?: 0
        val creationTime = cursor.getLongOrNull(idx.creationTimeColumn) ?: 0
        val errorCount = cursor.getLongOrNull(idx.errorCountColumn) ?: 0L
        val statusCode: Int = cursor.getIntOrNull(idx.downloadStatusColumn) ?: 0
        // The state depends on the status code, the parsed metadata and the error count together.
        val assetState =
            stateMapper.mapWrappedStatus(statusCode, metadataAsset, errorCount)
        if (assetState == DownloadState.DEFAULT) {
            val message = "readCursorAndAddToList DEFAULT asset state for: $statusCode $errorCount"
        }
        // A missing progress column gives 0f; otherwise the raw value goes through toPercent.
        val progress = cursor.getDoubleOrNull(idx.progressColumn)?.let(::toPercent) ?: 0f
        val downloadTime = cursor.getLongOrNull(idx.completionTime) ?: 0
        val activationExpirationDate = cursor.getLongOrNull(idx.expireAfterDownload) ?: 0
        val playExpirationDate = cursor.getLongOrNull(idx.expireAfterPlay) ?: 0
        val endExpirationDate = cursor.getLongOrNull(idx.endWindow) ?: 0
        val firstPlayTime = cursor.getLongOrNull(idx.firstPlayTime) ?: 0
        // The expiry is derived from five timestamps, any of which may be the zero default when
        // its column is null.
        val effectiveExpiryDate =
            progressCalculator.calculateExpiration(
                firstPlayTime,
                downloadTime,
                endExpirationDate,
                playExpirationDate,
                activationExpirationDate,
            )
        // Any exception here, including a failed cast when the first group asset is not an
        // ISegmentedAsset, yields null, which is sent as an empty string.
        val posterUrl =
            runCatching {
                val assets = manager.findAssetsByGroup(assetId)
                val asset = assets?.firstOrNull() ?: return@runCatching null
                AssetUtils.getAncillaryFilePath(
                    asset as ISegmentedAsset,
                    context,
                    "posterUrl",
                )
            }.getOrNull()
        val assetMap =
            mutableMapOf(
                "assetId" to assetId,
                "metadata" to metadata,
                "assetState" to assetState.value,
                "currentSize" to currentSize,
                "effectiveExpiryDate" to effectiveExpiryDate,
                "posterUrl" to (posterUrl ?: ""),
                "creationTime" to creationTime,
                "progress" to progress,
                "downloadTime" to downloadTime,
            )
        // The errorCode key is present only for fully failed assets.
        if (assetState == DownloadState.ERROR_FULLY_FAILED) {
            assetMap["errorCode"] = AssetUtils.mapErrorType(statusCode)
        }
        seen.add(assetId)
        result.add(assetMap)
    }

    /**
     * Column indices are resolved once per cursor; rows with a null id or an id that assetIdHolder
     * reports as deleted are skipped.
     */
    private fun addCursorRows(
        cursor: Cursor,
        result: MutableList<Map<String, Any?>>,
        seen: MutableSet<String>,
        manager: IAssetManager,
    ) {
        val idx = AssetUtils.createAssetInfoIndexHolder(cursor)
        cursor.forEachRow {
            val assetId = cursor.getString(idx.assetIdColumn) ?: return@forEachRow
            if (assetIdHolder.isDeleted(assetId)) return@forEachRow
            readCursorRow(cursor, idx, manager, assetId, result, seen)
        }
    }

    /**
     * A placeholder whose id appeared in either cursor is removed for good; the rest are appended
     * after the engine rows. Example: pending {a, b} and seen {a} removes a and appends b.
     */
    private fun mergePendingAssets(
        seen: Set<String>,
        result: MutableList<Map<String, Any?>>,
    ) {
        synchronized(pendingAssets) {
            val iterator = pendingAssets.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                if (entry.key in seen) {
                    iterator.remove()
                } else {
                    result.add(entry.value)
                }
            }
        }
    }

    /**
     * Filtered rows come first, then completed rows. Both passes share seen only for the pending
     * merge; readCursorRow does not check seen, so an id returned by both cursors is added twice.
     */
    internal fun buildAssetList(): List<Map<String, Any?>> {
        val result = mutableListOf<Map<String, Any?>>()
        // A failure while reading leaves the list with what was collected so far.
        runCatching {
            val manager = virtuoso.assetManager
            val seen = mutableSetOf<String>()
            // Passes null selection arguments; use closes each cursor even if reading throws.
            manager.queryFiltered(AssetUtils.FULL_PROJECTION, null, null)?.use { cursor ->
                addCursorRows(cursor, result, seen, manager)
            }
            manager.completedAssets.queryFiltered(AssetUtils.FULL_PROJECTION, null, null)?.use { cursor ->
                addCursorRows(cursor, result, seen, manager)
            }
            // Remember which assets the last full list contained
            synchronized(knownAssetIds) {
                knownAssetIds.clear()
                // The cast holds because every map added so far comes from readCursorRow, which
                // always stores a String id.
                result.forEach { knownAssetIds.add(it["assetId"] as String) }
            }
            // Runs after knownAssetIds is filled, so placeholder ids are never counted as known.
            mergePendingAssets(seen, result)
        }
        return result
    }

    /**
     * A null or non-IAsset identifier is ignored; otherwise only this asset's state is sent, not
     * the whole list.
     */
    private fun sendAssetUpdate(iIdentifier: IIdentifier?) {
        val asset = iIdentifier as? IAsset ?: return
        coroutineScope.launch(processingDispatcher) {
            val assetId = asset.assetId
            val assetState =
                stateMapper.mapStatusCode(
                    asset.downloadState,
                    AssetMetadata(asset).isNotAvailable(),
                    asset.endTime,
                )
            val params = StreamEvent.AssetStateUpdateEvent(assetId, assetState, asset.downloadState)
            sendEvent(params)
        }
    }

    /**
     * The map is built on the caller's dispatcher, while the sink is read on the callback
     * dispatcher, so an event that races with onCancel is silently dropped.
     */
    private suspend fun sendEvent(event: StreamEvent) {
        val eventMap = event.toMap()
        val message = "ListOfAssetsStreamHandler. sendEvent: $event"
        withContext(callbackDispatcher) { eventSink?.success(eventMap) }
    }

    inner class EngineObserverImpl : EngineObserver() {
        override fun engineStatusChanged(state: Int) {
            // Only status 4 triggers a rebuild; every other engine status is ignored.
            if (state == 4) {
                sendFullAssetList()
            }
        }

        override fun assetExpired(iIdentifier: IIdentifier?) {
            sendAssetUpdate(iIdentifier)
        }

        override fun assetDeleted(
            errorCode: String?,
            assetId: String?,
        ) {
            // Clearing both sets before the rebuild keeps a stale placeholder from reappearing for
            // the deleted id.
            if (assetId == null) return
            coroutineScope.launch(processingDispatcher) {
                synchronized(knownAssetIds) {
                    knownAssetIds.remove(assetId)
                }
                synchronized(pendingAssets) {
                    pendingAssets.remove(assetId)
                }
                sendFullAssetList()
            }
        }
    }

    inner class QueueObserverImpl : QueueObserver() {
        override fun enginePerformedProgressUpdateDuringDownload(iIdentifier: IIdentifier?) {
            coroutineScope.launch(processingDispatcher) {
                val asset = iIdentifier as IAsset
                val assetId = asset.assetId
                // Sends only id, progress and size, leaving the other fields of the last full list
                // unchanged on the Flutter side.
                val progress = getDownloadingProgress(asset).toLong()
                val currentSize = asset.currentSize.toLong()
                val e = StreamEvent.ProgressUpdateEvent(assetId, progress, currentSize)
                sendEvent(e)
            }
        }

        override fun engineCompletedDownloadingAsset(iIdentifier: IIdentifier?) {
            sendFullAssetList()
        }

        override fun queueChanged() {
            sendFullAssetList()
        }

        override fun engineEncounteredErrorDownloadingAsset(iIdentifier: IIdentifier?) {
            sendAssetUpdate(iIdentifier)
        }

        /**
         * Null or non-IAsset identifiers are ignored by returning from the launched coroutine.
         */
        override fun engineStartedDownloadingAsset(iIdentifier: IIdentifier?) {
            coroutineScope.launch(processingDispatcher) {
                val asset = iIdentifier as? IAsset ?: return@launch
                synchronized(knownAssetIds) {
                    // A known id only needs a state update, while an unknown id needs a full list
                    // so that its row is added. Both calls launch their own coroutines, so the
                    // lock covers only this decision.
                    if (asset.assetId in knownAssetIds) {
                        sendAssetUpdate(iIdentifier)
                    } else {
                        sendFullAssetList()
                    }
                }
            }
        }

        override fun engineEncounteredErrorParsingAsset(errorCode: String?) {
            val message = "ListOfAssetsStreamHandler. engineEncounteredErrorParsingAsset: $errorCode"
            sendFullAssetList()
        }
    }

    /**
     * The sink is stored before observers are registered, so callbacks that fire right away can
     * deliver events; an initial full list follows.
     */
    override fun onListen(
        arguments: Any?,
        events: EventChannel.EventSink?,
    ) {
        eventSink = events
        val message = "ListOfAssetsStreamHandler. onListen: ${AssetUtils.isVirtuosoAuthenticated(virtuoso)}"
        registerObservers()
        sendFullAssetList()
    }

    /**
     * Clearing the sink first makes any event still in flight a no-op, and the observers are then
     * detached.
     */
    override fun onCancel(arguments: Any?) {
        val message = "ListOfAssetsStreamHandler. onCancel: ${AssetUtils.isVirtuosoAuthenticated(virtuoso)}"
        eventSink = null
        virtuoso.removeObserver(assetStateHolder)
        virtuoso.removeObserver(progressHolder)
    }

    /**
     * The zero fields stand in until the engine lists the asset; progress is an Int here but a
     * Float in rows read from a cursor.
     */
    private fun buildWaitingAssetMap(assetDetails: AssetDetails): Map<String, Any?> =
        mutableMapOf(
            "assetId" to assetDetails.assetId,
            "metadata" to assetDetails.metadata,
            "assetState" to DownloadState.WAITING.value,
            // Placeholder values until the asset shows up in the engine's lists.
            "currentSize" to 0,
            "effectiveExpiryDate" to 0,
            "posterUrl" to assetDetails.posterUrl,
            "creationTime" to 0,
            "progress" to 0,
            "downloadTime" to 0,
        )

    private fun registerObservers() {
        virtuoso.addObserver(assetStateHolder)
        virtuoso.addObserver(progressHolder)
    }

    /**
     * Observers are re-registered and the list resent only while a listener is attached; otherwise
     * onListen does this later.
     */
    override fun onEngineReady() {
        val message = "ListOfAssetsStreamHandler. onBriridorResumed ${eventSink != null}"
        if (eventSink != null) {
            registerObservers()
            sendFullAssetList()
        }
    }

    /**
     * Each event is sent as a single-entry map from its name to its payload.
     */
    internal sealed class StreamEvent(val name: String) {
        abstract fun payload(): Any?

        fun toMap(): Map<String, Any?> = mapOf(name to payload())

        class FullAssetListEvent(private val args: List<Map<String, Any?>>) :
            StreamEvent("FullAssetList") {
            override fun payload(): Any? = args

            // Builds a one-line summary per asset; it casts metadata to String, so a map without
            // String metadata would throw here.
            override fun toString(): String {
                val builder = StringBuilder()
                builder.append("$name[${args.size}]:\n")

                for (asset in args) {
                    builder.append(
                        "\tassetId: ${asset["assetId"]} " +
                            "${asset["assetState"]} " +
                            "${asset["progress"]}% " +
                            "size: ${asset["currentSize"]} " +
                            "ml: ${(asset["metadata"] as String).length} " +
                            "eed: ${asset["effectiveExpiryDate"]} " +
                            "ct: ${asset["creationTime"]} " +
                            "dt: ${asset["downloadTime"]} " +
                            "purl: ${asset["posterUrl"]} " + "\n",
                    )
                }
                return builder.toString()
            }
        }

        class ProgressUpdateEvent(
            private val assetId: String,
            private val progress: Long,
            private val currentSize: Long,
        ) : StreamEvent("ProgressUpdate") {
            override fun payload(): Any? =
                mapOf(
                    "assetId" to assetId,
                    "progress" to progress,
                    "currentSize" to currentSize,
                )

            override fun toString(): String = "$name assetId: $assetId $progress% size: $currentSize"
        }

        class AssetStateUpdateEvent(
            private val assetId: String,
            private val state: DownloadState,
            private val downloadStatus: Int,
        ) : StreamEvent("AssetStateUpdate") {
            /**
             * The payload format is whatever AssetStateParams.buildStateParams builds from the id,
             * mapped state and raw status.
             */
            override fun payload(): Any {
                return AssetStateParams.buildStateParams(assetId, state, downloadStatus)
            }

            override fun toString(): String = "$name assetId: $assetId $state"
        }
    }
}
