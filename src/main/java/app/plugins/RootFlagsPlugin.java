/*
 * Exposes results from a RootDetector on a plugin channel under two method names. rootFlags
 * returns the detector's text description of root signals, and isRootedDevice returns its boolean
 * verdict. Each call goes straight to the detector with nothing cached here, and call arguments
 * are ignored.
 */
package app.plugins;

import java.util.Map;

import app.drm.RootDetector;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import org.jetbrains.annotations.NotNull;

public final class RootFlagsPlugin extends PluginBase {

    @NotNull
    public final RootDetector repository;
    @NotNull
    public final String channelName = "com.melvato.plugins/rootFlags";
    @NotNull
    public final Map<String, Function1<Object, Object>> handlers;

    public RootFlagsPlugin(@NotNull RootDetector rootFlagsRepository) {
        Intrinsics.checkNotNullParameter(rootFlagsRepository, "rootFlagsRepository");
        repository = rootFlagsRepository;
        // Returns the description String directly from invoke(), while RootedCheck boxes a
        // boolean.
        final class RootSignalsDescription extends Lambda<Object> implements Function1<Object, Object> {
            RootSignalsDescription() {
                super(1);
            }

            @Override
            public final String invoke(Object it) {
                return RootFlagsPlugin.this.repository.describeRootSignals();
            }
        }
        final class RootedCheck extends Lambda<Object> implements Function1<Object, Object> {
            RootedCheck() {
                super(1);
            }

            public final boolean check(Object it) {
                return RootFlagsPlugin.this.repository.isDeviceRooted();
            }

            @Override
            public Object invoke(Object o) {
                return check(o);
            }
        }
        // Both handlers read the same repository field each time they run, so they always report
        // the detector's current answer.
        handlers = MapsKt.mapOf(
                TuplesKt.to("rootFlags", new RootSignalsDescription()),
                TuplesKt.to("isRootedDevice", new RootedCheck())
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
