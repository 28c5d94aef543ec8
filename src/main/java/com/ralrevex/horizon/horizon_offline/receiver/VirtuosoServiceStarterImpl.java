/*
 * Broadcast receiver that gives the download service starter its foreground notification. Each
 * broadcast first asks NotificationChannelHelper to create the notification channel, then hands
 * the intent to the base class. The notification comes from ServiceForegroundNotificationProvider,
 * whose class is also reported as the provider type.
 */
package com.ralrevex.horizon.horizon_offline.receiver;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.briridor.virtuososdk.service.VirtuosoServiceStarter;

import app.offline.ProcessUtils;
import app.notification.NotificationChannelHelper;
import app.notification2.ServiceForegroundNotificationProvider;

import kotlin.jvm.internal.Intrinsics;

public final class VirtuosoServiceStarterImpl extends VirtuosoServiceStarter {

    @Override // com.briridor.virtuososdk.service.VirtuosoServiceStarter
    public Notification createNotification(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        return new ServiceForegroundNotificationProvider().createNotification(context, null, intent);
    }

    @Override // com.briridor.virtuososdk.service.VirtuosoServiceStarter
    public Class<?> getNotificationProviderType() {
        return ServiceForegroundNotificationProvider.class;
    }

    @Override // com.briridor.virtuososdk.service.VirtuosoServiceStarter, android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        String message = "VirtuosoServiceStarterImpl.onReceive: "
                + (intent != null ? intent.getAction() : null) + ' ' + ProcessUtils.getThreadInfo();


        // Channel creation runs before the base class handles the intent, so the channel is in
        // place before anything that handling may post.
        initSdk(context);
        super.onReceive(context, intent);
    }

    public final void initSdk(Context context){
        // A null context skips channel creation; the base receiver still gets the call.
        if(context != null){
            new NotificationChannelHelper().createNotificationChannel(context);
        }
    }
}
