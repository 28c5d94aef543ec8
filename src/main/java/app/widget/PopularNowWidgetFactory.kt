/*
 * Supplies the rows of a collection app widget from a JSON item list kept in WidgetCache. onCreate
 * registers a configuration-change receiver and a cellular or Wi-Fi network callback, and
 * onDestroy unregisters both. A configuration change asks PopularNowWidgetService to restore the
 * widget, and a network that comes back enqueues a one-time update worker. onDataSetChanged
 * reloads items from the cache and sends their fields to the service. getViewAt then builds each
 * row, moving the shared itemBuffer to that position before it attaches the previous, next and tap
 * fill-in intents.
 */
package app.widget

import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.melvato.horizonx.R
import com.melvato.horizonx.widgets.CoroutineWidgetWorker
import com.melvato.horizonx.widgets.PopularNowWidgetService
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.concurrent.ExecutionException

class PopularNowWidgetFactory(private val context: Context, private val appWidgetId: Int) : RemoteViewsService.RemoteViewsFactory, KoinComponent {

    private val receiver = ConfigChangeReceiver()

    private val items: MutableList<PopularNowWidgetItem> = mutableListOf()
    /**
     * Built on first use in getViewAt around the same list object that onDataSetChanged clears and
     * refills.
     */
    private val itemBuffer by lazy { CircularBuffer<PopularNowWidgetItem>(items) }

    private val preferences: WidgetCache by inject()

    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val networkCallback: ConnectivityManager.NetworkCallback =
            object : ConnectivityManager.NetworkCallback() {

                // Stays null until the first onAvailable. That call only records the network, and
                // it can arrive right after registration for a network that is already connected.
                // Each later onAvailable enqueues an update.
                private var lastNetwork: Network? = null

                override fun onAvailable(network: Network) {
                    "onAvailable() called with: network = $network".logDebug()
                    // only reload once the network comes back after a previous one
                    if (lastNetwork != null) {
                        enqueueUpdateWork()
                    }
                    lastNetwork = network
                }
            }

    @SuppressLint("MissingPermission")
    private fun registerNetworkListener() {
        // Adding two transport types makes the request match a network that has either cellular or
        // Wi-Fi.
        val builder = NetworkRequest.Builder()
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        val request = builder.build()
        connectivityManager.registerNetworkCallback(request, networkCallback)
    }

    override fun onCreate() {
        context.registerReceiver(receiver, configChangeFilter)
        registerNetworkListener()
    }

    override fun onDataSetChanged() {
        val json = preferences.getString("popularNowWidgetItems")
        // An empty cached string leaves the current items as they are. Inside runCatching, a parse
        // failure is swallowed before clear() runs, so the previous items also stay.
        if (json.isNotEmpty()) {
            runCatching {
                val recoveredItems = Gson().fromJson(json, Array<PopularNowWidgetItem>::class.java)
                items.clear()
                items.addAll(recoveredItems)

                pushItemsToService()

                Log.d("PopularNowWidget", "onDataSetChanged recovered from prefs: ${items.size} $items")
            }
        }
    }

    override fun onDestroy() {
        context.unregisterReceiver(receiver)
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

    override fun getViewAt(position: Int): RemoteViews? {
        "PopularNowWidgetFactory.getViewAt($position) total size: ${items.size}".logDebug()

        // loadingView resolves to getLoadingView(), which returns null, so the host shows its
        // default loading view until items arrive.
        if (items.isEmpty()) {
            return loadingView
        }

        // Positions the buffer so that the previous(), next() and current() calls in
        // setClickIntent are relative to this row.
        itemBuffer.index = position
        val item = itemBuffer.current()

        val remoteViews = RemoteViews(context.packageName, R.layout.popular_now_widget_item)

        remoteViews.setTextViewText(R.id.first_line, item.title)
        setSecondLine(remoteViews, item.broadcastTime)
        loadChannelLogo(item, remoteViews)
        remoteViews.setImageViewResource(R.id.view_arrow_back, R.drawable.ic_general_back_with_tint)
        remoteViews.setImageViewResource(R.id.view_arrow_forward, R.drawable.ic_general_back_with_tint)
        setClickIntent(remoteViews, R.id.view_arrow_back, itemBuffer)
        setClickIntent(remoteViews, R.id.view_arrow_forward, itemBuffer)
        setClickIntent(remoteViews, R.id.view_item_content, itemBuffer)
        setClickIntent(remoteViews, R.id.view_channel_logo, itemBuffer)

        return remoteViews
    }

    private fun loadChannelLogo(item: PopularNowWidgetItem, remoteViews: RemoteViews) {
        try {
            // submit().get() blocks the calling thread until Glide delivers the bitmap. On
            // interruption or a load failure the error is logged and the logo is left unset, while
            // other exceptions propagate.
            remoteViews.setImageViewBitmap(R.id.view_channel_logo, Glide.with(context)
                    .asBitmap()
                    .load(item.channelLogo)
                    .submit()
                    .get())
        } catch (e: InterruptedException) {
            e.message.orEmpty().logError(PopularNowWidgetFactory::class.simpleName.orEmpty())
        } catch (e: ExecutionException) {
            e.message.orEmpty().logError(PopularNowWidgetFactory::class.simpleName.orEmpty())
        }
    }

    /**
     * Builds the fill-in intent that Android merges into the collection's pending intent template.
     * The action string goes under the KEY extra, together with the widget id and the ids of the
     * chosen item. Any view id not listed here gets no intent.
     */
    private fun setClickIntent(remoteViews: RemoteViews, viewId: Int, itemIterator: CircularIterator<PopularNowWidgetItem>) {
        val clickIntent = Intent()
        val action: String
        val item: PopularNowWidgetItem
        when (viewId) {
            R.id.view_arrow_back -> {
                action = "com.melvato.horizonx.widgets.providers.PREVIOUS"
                item = itemIterator.previous()
            }
            R.id.view_arrow_forward -> {
                action = "com.melvato.horizonx.widgets.providers.NEXT"
                item = itemIterator.next()
            }
            R.id.view_item_content, R.id.view_channel_logo -> {
                action = "com.melvato.horizonx.widgets.providers.TAP"
                item = itemIterator.current()
            }
            else -> return
        }
        clickIntent.putExtra("com.melvato.horizonx.widgets.providers.KEY", action)
        putWidgetExtras(clickIntent, appWidgetId, item)
        remoteViews.setOnClickFillInIntent(viewId, clickIntent)
    }

    /**
     * An empty broadcast time sets the second line to GONE so the row collapses, and any other
     * value makes it visible with that text.
     */
    private fun setSecondLine(remoteViews: RemoteViews, secondLine: String) {
        if (secondLine.isEmpty()) {
            remoteViews.setViewVisibility(R.id.second_line, View.GONE)
        } else {
            remoteViews.setViewVisibility(R.id.second_line, View.VISIBLE)
            remoteViews.setTextViewText(R.id.second_line, secondLine)
        }
    }

    override fun getCount() = items.size

    /**
     * Items have no stable ids. getItemId just returns the position, so row 2 always has id 2,
     * whatever item it shows.
     */
    override fun hasStableIds() = false

    /**
     * Input data carries this widget id and true for the worker. A failure while building or
     * enqueueing is logged and not rethrown.
     */
    private fun enqueueUpdateWork() {
        try {
            val workManager = WorkManager.getInstance(context)
            val request = OneTimeWorkRequestBuilder<CoroutineWidgetWorker>()
                    .setInputData(CoroutineWidgetWorker.createInputData(appWidgetId, true))
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build()
            // The per-widget unique name with REPLACE keeps only the newest request across repeated
            // network events. CONNECTED holds it until a network is usable.
            workManager.beginUniqueWork("widgetsWorker_$appWidgetId", ExistingWorkPolicy.REPLACE, request).enqueue()
        } catch (e: Exception) {
            e.toString().logError(PopularNowWidgetFactory::class.simpleName.orEmpty())
        }
    }

    private fun pushItemsToService() {
        // Builds four parallel arrays, each as long as items, so that index i in every array
        // describes the same item. For example, three items give four arrays of length 3.
        val imageUris = arrayOfNulls<String>(items.size)
        val scheduleIds = arrayOfNulls<String>(items.size)
        val channelIds = arrayOfNulls<String>(items.size)
        val titles = arrayOfNulls<String>(items.size)

        items.forEachIndexed { index, item ->
            imageUris[index] = item.imageUri
            scheduleIds[index] = item.scheduleId
            channelIds[index] = item.channelId
            titles[index] = item.title
        }
        PopularNowWidgetService.companion.requestUpdate(context, appWidgetId, imageUris, scheduleIds, channelIds, titles)
    }

    override fun getLoadingView() = null

    override fun getViewTypeCount() = 1

    override fun getItemId(position: Int) = position.toLong()

    /**
     * Declared inner so onReceive can read the factory's appWidgetId.
     */
    inner class ConfigChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (Intent.ACTION_CONFIGURATION_CHANGED == intent?.action) {
                PopularNowWidgetService.companion.requestRestore(context, appWidgetId)
            }
        }
    }

    companion object {

        private val configChangeFilter = IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED)

        /**
         * Only the image URI, schedule id and channel id of the item are added, together with the
         * widget id. The title is not included.
         */
        private fun putWidgetExtras(fillInIntent: Intent, appWidgetId: Int, item: PopularNowWidgetItem) {
            fillInIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            fillInIntent.putExtra("com.melvato.horizonx.widgets.IMAGE_URI", item.imageUri)
            fillInIntent.putExtra("com.melvato.horizonx.widgets.SCHEDULE_ID", item.scheduleId)
            fillInIntent.putExtra("com.melvato.horizonx.widgets.CHANNEL_ID", item.channelId)
        }
    }

}
