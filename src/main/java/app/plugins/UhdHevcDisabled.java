/*
 * Handler that answers false for any argument. Its one shared INSTANCE is the UHD HEVC entry in
 * HevcSupportPlugin, whatever codecs the device has.
 */
package app.plugins;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class UhdHevcDisabled extends Lambda<Object> implements Function1<Object, Object> {
    public static final UhdHevcDisabled INSTANCE = new UhdHevcDisabled();

    public UhdHevcDisabled() {
        super(1);
    }

    public final boolean check(Object it) {
        return false;
    }

    @Override
    public Object invoke(Object o) {
        return check(o);
    }
}
