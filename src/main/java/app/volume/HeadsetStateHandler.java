/*
 * Stores whether a headset is plugged and notifies a DeviceChangeListener whenever the flag is
 * set. The new value can arrive directly or through invoke as a Kotlin one-argument function.
 */
package app.volume;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class HeadsetStateHandler implements Function1 {
    public final DeviceChangeListener listener;
    public boolean plugged;

    public HeadsetStateHandler(DeviceChangeListener deviceChangeListener) {
        Intrinsics.checkNotNullParameter(deviceChangeListener, "deviceChangeListener");
        this.listener = deviceChangeListener;
    }

    public final boolean isPlugged() {
        return this.plugged;
    }

    public void setPlugged(boolean plugged) {
        this.plugged = plugged;
        // The listener fires on every call, even when the value is unchanged.
        this.listener.onDeviceChanged();
    }

    @Override
    public Object invoke(Object obj) {
        // The argument must be a non-null Boolean; anything else throws on the cast or unboxing.
        setPlugged((Boolean) obj);
        return Unit.INSTANCE;
    }
}
