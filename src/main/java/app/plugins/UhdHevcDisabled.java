package app.plugins;

import m.u.c.l_2;
import m.u.d.k_2;

/**
 * Handler that always answers false and ignores its argument; one shared INSTANCE serves every
 * plugin.
 */
public final class UhdHevcDisabled extends k_2 implements l_2<Object, Object> {
    public static final UhdHevcDisabled INSTANCE = new UhdHevcDisabled();

    public UhdHevcDisabled() {
        super(1);
    }

    public final boolean check(Object it) {
        return false;
    }

    @Override
    public Object b(Object o) {
        return check(o);
    }
}
