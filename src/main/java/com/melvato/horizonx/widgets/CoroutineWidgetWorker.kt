/*
 * A WorkManager coroutine worker that refreshes the popular-now widgets when the screen is awake
 * or an update is forced. It first starts WidgetBackgroundService on the main thread and waits for
 * it. It then asks the Dart side, over the "widgetsBackground" method channel, for the popular-now
 * channels. Non-empty results are cached as JSON and pushed to one widget, or to every widget of
 * PopularNowWidgetProvider when no valid id was given.
 */
package com.melvato.horizonx.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.google.gson.Gson
import app.widget.context.getAppWidgetIds
import app.widget.context.isScreenAwake
import app.widget.context.toPopularNowWidgetItems
import app.widget.PopularNowWidgetItem
import app.widget.WidgetBackgroundService
import app.widget.WidgetCache
import channel.bridge.MethodInvoker
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class CoroutineWidgetWorker(
    private val context: Context,
    private val workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams), KoinComponent {
    companion object {
        /**
         * Builds the input that the lazy appWidgetId and isForceUpdate properties read back, so
         * the key strings must match. For example,
         * createInputData(AppWidgetManager.INVALID_APPWIDGET_ID, true) forces a refresh of every
         * widget.
         */
        fun createInputData(appWidgetId: Int, forceUpdate: Boolean): Data {
            val data = Data.Builder()
            with(data) {
                putInt("appWidgetId", appWidgetId)
                putBoolean("appWidgetForceUpdate", forceUpdate)
            }
            return data.build()
        }
    }

    /**
     * Falls back to INVALID_APPWIDGET_ID when no id was supplied, which processNewData treats as a
     * request to update all widgets.
     */
    private val appWidgetId by lazy { workerParams.inputData.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID) }
    private val isForceUpdate by lazy { workerParams.inputData.getBoolean("appWidgetForceUpdate", false) }

    private val scope: CoroutineScope

    private val apiClient: MethodInvoker
    private val preferences: WidgetCache by inject()

    init {
        apiClient = MethodInvoker()
        // The single-thread executor only backs scope, whose one launch switches straight to
        // Dispatchers.Main.
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
        scope = CoroutineScope(executor.asCoroutineDispatcher())
    }

    override suspend fun doWork(): Result {
        // Skipping is reported as success, so WorkManager does not retry the work.
        if (!isUpdateAllowed(context)) {
            return Result.success()
        }

        return try {
            val newWidgetItems = getPopularNowChannels()
            // An empty list leaves the cached JSON and the widgets unchanged.
            if (newWidgetItems.isNotEmpty()) processNewData(newWidgetItems)
            Result.success()
        } catch (t: Throwable) {
            Result.failure()
        }
    }

    private fun fetchPopularNowItems(): List<PopularNowWidgetItem> {
        val backgroundEngine = WidgetBackgroundService.backgroundEngine
        val backgroundMethodChannel = MethodChannel(backgroundEngine.getDartExecutor(), "widgetsBackground")
        val popularChannels = apiClient.invokeBlocking<List<Map<String, Any>>>(backgroundMethodChannel, "getPopularNowChannels", null, null)
        // A null reply from the channel becomes an empty list, so doWork then skips processing.
        return (popularChannels ?: emptyList()).toPopularNowWidgetItems()
    }

    private suspend fun getPopularNowChannels(): List<PopularNowWidgetItem> {
        // The background service is set up on the main thread before it is queried
        val serviceLaunch = scope.launch(Dispatchers.Main) {
            WidgetBackgroundService.instance.initialize(applicationContext)
        }
        // Both waits finish before fetchPopularNowItems runs, so the background engine is read
        // only after initialization.
        serviceLaunch.join()
        WidgetBackgroundService.instance.awaitInitialization()
        return fetchPopularNowItems()
    }

    // An unknown screen state does not block the update
    private fun isUpdateAllowed(context: Context) = isForceUpdate || (context.isScreenAwake() ?: true)

    private fun processNewData(newWidgetItems: List<PopularNowWidgetItem>) {
        // Four parallel arrays share one index per item, so the third item's title sits in
        // titles[2] and its channel id in channelIds[2].
        val imagesUris = arrayOfNulls<String>(newWidgetItems.size)
        val scheduleIds = arrayOfNulls<String>(newWidgetItems.size)
        val channelIds = arrayOfNulls<String>(newWidgetItems.size)
        val titles = arrayOfNulls<String>(newWidgetItems.size)
        newWidgetItems.forEachIndexed { index, widgetItem ->
            imagesUris[index] = widgetItem.imageUri
            scheduleIds[index] = widgetItem.scheduleId
            channelIds[index] = widgetItem.channelId
            titles[index] = widgetItem.title
        }
        // The whole list is cached before any widget is told to refresh.
        val serializedItems = Gson().toJson(ArrayList(newWidgetItems))
        preferences.putString("popularNowWidgetItems", serializedItems)
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            PopularNowWidgetService.companion.requestUpdate(
                getApplicationContext(),
                appWidgetId,
                imagesUris,
                scheduleIds,
                channelIds,
                titles
            )
            PopularNowWidgetProvider.refresher.notifyDataChanged(
                getApplicationContext(),
                appWidgetId
            )
        } else {
            // Every widget id of the provider receives the same arrays, followed by a data-changed
            // notice.
            context.getAppWidgetIds(PopularNowWidgetProvider::class).forEach {
                PopularNowWidgetService.companion.requestUpdate(
                    getApplicationContext(),
                    it,
                    imagesUris,
                    scheduleIds,
                    channelIds,
                    titles
                )
                PopularNowWidgetProvider.refresher.notifyDataChanged(
                    getApplicationContext(),
                    it
                )
            }
        }
    }
}
