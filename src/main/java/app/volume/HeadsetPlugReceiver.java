package app.volume;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import m.u.d.j_2;

public final class HeadsetPlugReceiver extends BroadcastReceiver {
    public final DeviceChangeListener listener;

    public HeadsetPlugReceiver(DeviceChangeListener deviceChangeListener) {
        j_2.f(deviceChangeListener, "deviceChangeListener");
        this.listener = deviceChangeListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        j_2.f(context, "context");
        j_2.f(intent, "intent");
        // Plug state extras are not read, so the listener only learns that something changed.
        // Other actions are ignored.
        if (j_2.a("android.intent.action.HEADSET_PLUG", intent.getAction())) {
            this.listener.onDeviceChanged();
        }
    }
}
