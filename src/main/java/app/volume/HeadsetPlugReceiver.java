/*
 * Broadcast receiver that forwards headset plug intents to a DeviceChangeListener.
 */
package app.volume;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class HeadsetPlugReceiver extends BroadcastReceiver {
    public final DeviceChangeListener listener;

    public HeadsetPlugReceiver(DeviceChangeListener deviceChangeListener) {
        Intrinsics.checkNotNullParameter(deviceChangeListener, "deviceChangeListener");
        this.listener = deviceChangeListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // Only the headset plug action is acted on, and any other action is ignored. The
        // plug-state extra is not read, so plugging and unplugging trigger the same callback.
        if (Intrinsics.areEqual("android.intent.action.HEADSET_PLUG", intent.getAction())) {
            this.listener.onDeviceChanged();
        }
    }
}
