package app.volume;

import m.o_2;
import m.u.c.l_2;
import m.u.d.j_2;

public final class HeadsetStateHandler implements l_2 {
    public final DeviceChangeListener listener;
    public boolean plugged;

    public HeadsetStateHandler(DeviceChangeListener deviceChangeListener) {
        j_2.f(deviceChangeListener, "deviceChangeListener");
        this.listener = deviceChangeListener;
    }

    public final boolean isPlugged() {
        return this.plugged;
    }

    /**
     * Notifies the listener on every call, even when the value is unchanged.
     */
    public void setPlugged(boolean plugged) {
        this.plugged = plugged;
        this.listener.onDeviceChanged();
    }

    @Override
    public Object b(Object obj) {
        // A null argument throws when it is unboxed.
        setPlugged((Boolean) obj);
        return o_2.a;
    }
}
