package com.briridor.virtuososdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Hands the broadcasts that a manifest receiver got to the registered handlers whose actions
 * match, on a background thread, and finishes the receiver's pending result afterwards.
 */
public class BroadcastReceiverMessageHandler {

    public final List<BaseBroadcastHandler> handlers = new CopyOnWriteArrayList<BaseBroadcastHandler>();
    public Handler handler;

    /**
     * A handler of the broadcasts that reach one receiver class, for the actions it registered.
     */
    public abstract static class BaseBroadcastHandler {
        public final Context handlerContext;
        public final Class<? extends BroadcastReceiver> receiverClass;
        public final Set<String> actions = new CopyOnWriteArraySet<String>();

        public BaseBroadcastHandler(Context context, Class<? extends BroadcastReceiver> receiverClass) {
            this.handlerContext = context;
            this.receiverClass = receiverClass;
        }

        public void registerIntent(Intent... intents) {
            for (Intent intent : intents)
                actions.add(intent.getAction());
        }

        public boolean handles(Intent intent) {
            return intent.getAction() != null && actions.contains(intent.getAction());
        }

        public abstract void handleMessage(Context context, Intent intent);
    }

    public void registerMessageHandler(BaseBroadcastHandler messageHandler) {
        if (!handlers.contains(messageHandler))
            handlers.add(messageHandler);
    }

    public void unregisterMessageHandler(BaseBroadcastHandler messageHandler) {
        handlers.remove(messageHandler);
    }

    public synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("BroadcastReceiverMessageHandler");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    public void onReceive(final Context context, final Intent intent, final BroadcastReceiver.PendingResult pendingResult) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    for (BaseBroadcastHandler messageHandler : handlers) {
                        if (messageHandler.handles(intent))
                            messageHandler.handleMessage(context, intent);
                    }
                } finally {
                    if (pendingResult != null)
                        pendingResult.finish();
                }
            }
        });
    }
}
