package com.briridor.virtuososdk.service;

import android.content.Context;
import android.content.Intent;

import app.proxy.ForegroundNotificationReceiver;

/**
 * The receiver that the SDK finds in the manifest and asks to start its service: on
 * START_SERVICE it starts VirtuosoService with the subclass's notification and provider type.
 */
public abstract class VirtuosoServiceStarter extends ForegroundNotificationReceiver {

    @Override
    public void handleIntent(Context context, Intent intent) {
        if ("virtuoso.intent.action.START_SERVICE".equals(intent.getAction())) {
            Intent serviceIntent = new Intent(intent);
            Class providerType = getNotificationProviderType();
            if (providerType != null) {
                putNotificationProviderClass(serviceIntent, providerType);
            }
            startVirtuosoService(context, serviceIntent, createNotification(context, intent));
        }
    }

    @Override
    public void handleIntentCompleted(Context context, Intent intent) {
    }
}
