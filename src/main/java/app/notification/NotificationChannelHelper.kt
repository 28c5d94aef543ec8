/*
 * Creates, on API 26 and later, the notification channel with id OfflineNotificationChannel at
 * default importance with lights and vibration off; older versions do nothing. If the channel
 * already exists the call changes nothing, so a later change of the name resource never reaches
 * it.
 */
package app.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import channel.bridge.ActionSpec
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class NotificationChannelHelper : KoinComponent {

    /**
     * Koin resolves this lazily, so it is looked up only when a channel must be created.
     */
    val channelConfig: ActionSpec by inject()

    fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            if (mNotificationManager.getNotificationChannel("OfflineNotificationChannel") == null) {
                val notificationChannel = NotificationChannel(
                    "OfflineNotificationChannel",
                    context.getString(channelConfig.getChannelNameRes()),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                notificationChannel.enableLights(false)
                notificationChannel.enableVibration(false)

                mNotificationManager.createNotificationChannel(notificationChannel)
            }
        }
    }
}
