/*
 * Posts a "download completed" notification for the most recently completed asset in the engine's
 * expired-asset list. The work runs in a background coroutine and stops early if the engine is not
 * authenticated. The first row of a cursor sorted by newest completion time gives the asset id.
 * The title comes from two nested JSON layers: the description column is parsed with Gson, and its
 * hgoMetadata string is then parsed again for "title". The notification builder is created lazily
 * on first use.
 */
package app.offline.debug.handlers

import android.content.Context
import com.google.gson.Gson
import com.briridor.virtuososdk.client.IAssetManager
import com.briridor.virtuososdk.client.Virtuoso
import app.engine.state.MetadataAssetWrapper
import app.offline.engine.AssetUtils
import app.notification.NotificationBuilder
import data.cursor.getStringOrNull
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class ShowLastDownloadedNotificationHandler(
    private val virtuoso: Virtuoso,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    /**
     * Returns at once; the query and notification run later on defaultDispatcher inside the
     * supplied scope.
     */
    fun showLastDownloaded() {
        coroutineScope.launch(defaultDispatcher) {
            if (!AssetUtils.isVirtuosoAuthenticated(virtuoso)) {
                return@launch
            }
            val assetMgr: IAssetManager = virtuoso.assetManager
            // Descending completion time puts the newest completed asset first, so moveToFirst
            // selects it.
            val sortOrder = "completeTime DESC"
            val query = assetMgr.expiredAssets.queryAssets(
                AssetUtils.getFullProjection(),
                null, null, sortOrder
            )
            // use closes the cursor even if something throws; an empty result makes moveToFirst
            // false and nothing is posted.
            query.use {
                if (it.moveToFirst()) {
                    val assetId = it.getStringOrNull("assetId")
                    assetId?.let { id ->
                        // Falls back to the asset id when the title cannot be read from the metadata
                        val title = runCatching {
                            val description = it.getStringOrNull("description")
                            val metaDataFromCursor = Gson().fromJson(description, MetadataAssetWrapper::class.java)
                            JSONObject(metaDataFromCursor.hgoMetadata).getString("title")
                        }.getOrDefault(id)
                        val notification = cache.createCompletedNotification(id, title)
                        with(NotificationManagerCompat.from(context)) {
                            // The fixed id 11 means each call replaces the previous notification
                            // of this kind rather than adding another.
                            notify(11, notification)
                        }
                    }
                }
            }
        }
    }

    private val cache by lazy {
        NotificationBuilder(context)
    }
}
