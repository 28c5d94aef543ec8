package com.ralrevex.horizon.horizon_offline.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import app.offline.AssetMetadata
import app.offline.OfflineConstants
import app.offline.engine.AssetIdHolder
import app.engine.state.AssetRemoveCallHandler
import app.notification.NotificationBuilder
import com.briridor.virtuososdk.client.IAsset
import com.briridor.virtuososdk.client.IEvent
import com.briridor.virtuososdk.client.Virtuoso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class NotificationReceiver : BroadcastReceiver() {

    private val serviceLazy: Lazy<ServiceLocator> = lazy { ServiceLocator() }
    val services: ServiceLocator get() = serviceLazy.value

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null && intent != null) processIntent(context, intent)
    }

    fun processIntent(context: Context, intent: Intent) {
        GlobalScope.launch(Dispatchers.IO) {
            when (intent.action) {
                OfflineConstants.INSTANCE.deleteAssetAction -> startAssetDownload(this, intent)
                OfflineConstants.DownloadIntents.completeAction -> showFileNotification(intent, context)
                OfflineConstants.DownloadIntents.startAction -> showEventNotification(intent, context)
            }
        }
    }

    private fun startAssetDownload(scope: CoroutineScope, intent: Intent) {
        intent.getStringExtra("EXTRA_ASSET_ID")?.also { assetId ->
            AssetRemoveCallHandler(services.assetService, services.virtuoso, scope)
                .removeAssetByIdWithCallback(assetId)
        }
    }

    private fun showEventNotification(intent: Intent, context: Context) {
        intent.extras?.getParcelable<IEvent>("notification_event")?.also { event ->
            services.virtuoso.assetManager.findAssetsByGroup(event.assetId)?.also { identifiers ->
                identifiers.firstOrNull()?.also { identifier ->
                    val asset = identifier as IAsset
                    if (asset.endTime >= 3) {
                        AssetMetadata(asset).also {
                            NotificationBuilder(context).createFailedNotification(it.title).also { notification ->
                                NotificationManagerCompat.from(context).notify(12, notification)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun showFileNotification(intent: Intent, context: Context) {
        intent.extras?.getParcelable<IAsset>("notification_file")?.also { parcelableAsset ->
            AssetMetadata(parcelableAsset).also { assetMetadata ->
                NotificationBuilder(context).createCompletedNotification(parcelableAsset.assetId, assetMetadata.title)
                    .also { notification ->
                        NotificationManagerCompat.from(context).notify(11, notification)
                    }
            }
        }
    }

    inner class ServiceLocator : KoinComponent {
        private val virtuosoLazy: Lazy<Virtuoso> = inject<Virtuoso>()
        private val assetServiceLazy: Lazy<AssetIdHolder> = inject<AssetIdHolder>()
        val virtuoso get() = virtuosoLazy.value
        val assetService get() = assetServiceLazy.value
    }
}
