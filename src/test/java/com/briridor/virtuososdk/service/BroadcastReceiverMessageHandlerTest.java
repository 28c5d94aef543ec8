package com.briridor.virtuososdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BroadcastReceiverMessageHandlerTest {

    @Test
    public void handsEachBroadcastOnlyToTheHandlersOfItsActionOffTheMainThread() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BroadcastReceiverMessageHandler messageHandler = new BroadcastReceiverMessageHandler();
        final List<String> handled = new CopyOnWriteArrayList<>();
        final CountDownLatch first = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);
        BroadcastReceiverMessageHandler.BaseBroadcastHandler handler =
                new BroadcastReceiverMessageHandler.BaseBroadcastHandler(context, BroadcastReceiver.class) {
            @Override
            public void handleMessage(Context context, Intent intent) {
                handled.add(intent.getAction() + (Thread.currentThread() == context.getMainLooper().getThread() ? " main" : ""));
            }
        };
        handler.registerIntent(new Intent("a.ENGINE_STATUS_UPDATE"));
        messageHandler.registerMessageHandler(handler);

        messageHandler.onReceive(context, new Intent("a.ENGINE_STATUS_UPDATE"), null);
        messageHandler.onReceive(context, new Intent("a.OTHER"), null);
        messageHandler.getHandler().post(first::countDown);
        assertTrue(first.await(5, TimeUnit.SECONDS));
        messageHandler.unregisterMessageHandler(handler);
        messageHandler.onReceive(context, new Intent("a.ENGINE_STATUS_UPDATE"), null);
        messageHandler.getHandler().post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));

        assertEquals(1, handled.size());
        assertEquals("a.ENGINE_STATUS_UPDATE", handled.get(0));
    }
}
