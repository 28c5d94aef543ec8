package app.notification2;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import app.notification.NotificationBuilder;
import com.briridor.virtuososdk.client.IForegroundNotificationProvider;

/**
 * The notification that the SDK's download service shows while it runs in the foreground, on the
 * offline notification channel with the download texts from Dart.
 */
public final class ServiceForegroundNotificationProvider implements IForegroundNotificationProvider {

    public Notification createNotification(Context context, Notification current, Intent intent) {
        NotificationBuilder builder = new NotificationBuilder(context);
        return builder.createBuilder()
                .setContentTitle(builder.getStrings().getString("DICT_OV_DOWNLOAD_TILE_DOWNLOAD_DOWNLOADING"))
                .setSmallIcon(builder.getResourceProvider().getSmallIconRes())
                .build();
    }
}
