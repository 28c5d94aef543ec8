package app.volume;

import m.o_2;
import m.u.c.l_2;

public final class VolumeLevelHolder implements l_2 {
    public double level;

    public final double getLevel() {
        return this.level;
    }

    @Override
    public Object b(Object obj) {
        // Accepts any Number; unlike headset changes, no listener is notified.
        setLevel(((Number) obj).doubleValue());
        return o_2.a;
    }

    public void setLevel(double level) {
        this.level = level;
    }
}
