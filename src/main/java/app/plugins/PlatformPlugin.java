package app.plugins;

import android.content.Context;

import java.util.Map;

import app.device.DeviceTypeKt;
import m.m_2;
import m.p.x;
import m.u.c.l_2;
import m.u.d.j_2;
import m.u.d.k_2;
import org.jetbrains.annotations.NotNull;

/**
 * Answers a single call, "isFireTv", on the platformProvider channel.
 */
public final class PlatformPlugin extends PluginBase {

    @NotNull
    public final Context context;
    @NotNull
    public final String channelName = "com.melvato.plugins/platformProvider";
    @NotNull
    public final Map<String, l_2<Object, Object>> handlers;

    public PlatformPlugin(@NotNull Context context) {
        j_2.f(context, "context");
        this.context = context;
        final class FireTvCheck extends k_2 implements l_2<Object, Object> {
            FireTvCheck() {
                super(1);
            }

            /**
             * The call argument is ignored, and the device check runs again on every call rather
             * than once at construction.
             */
            public final boolean check(Object it) {
                return DeviceTypeKt.isFireTv(PlatformPlugin.this.context);
            }

            @Override
            public Object b(Object o) {
                return check(o);
            }
        }
        handlers = x.b(
                m_2.a("isFireTv", new FireTvCheck())
        );
    }

    @Override
    @NotNull
    public String getChannelName() {
        return channelName;
    }

    @Override
    @NotNull
    public Map<String, l_2<Object, Object>> getHandlers() {
        return handlers;
    }
}
