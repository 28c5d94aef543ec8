/*
 * Answers a single query, isFireTv, on its plugin channel by passing the stored context to
 * DeviceTypeKt. The check runs again on every call, nothing is cached, and the call's argument is
 * ignored.
 */
package app.plugins;

import android.content.Context;

import java.util.Map;

import app.device.DeviceTypeKt;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import org.jetbrains.annotations.NotNull;

public final class PlatformPlugin extends PluginBase {

    @NotNull
    public final Context context;
    @NotNull
    public final String channelName = "com.melvato.plugins/platformProvider";
    @NotNull
    public final Map<String, Function1<Object, Object>> handlers;

    public PlatformPlugin(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        // Local class so it can read the enclosing plugin's context, and invoke() boxes the
        // boolean result.
        final class FireTvCheck extends Lambda<Object> implements Function1<Object, Object> {
            FireTvCheck() {
                super(1);
            }

            public final boolean check(Object it) {
                return DeviceTypeKt.isFireTV(PlatformPlugin.this.context);
            }

            @Override
            public Object invoke(Object o) {
                return check(o);
            }
        }
        // Single-entry map, so any other method name has no handler in this plugin.
        handlers = MapsKt.mapOf(
                TuplesKt.to("isFireTv", new FireTvCheck())
        );
    }

    @Override
    @NotNull
    public String getChannelName() {
        return channelName;
    }

    @Override
    @NotNull
    public Map<String, Function1<Object, Object>> getHandlers() {
        return handlers;
    }
}
