package app.plugins;

import java.util.Map;

import app.drm.RootDetector;
import m.m_2;
import m.p.y;
import m.u.c.l_2;
import m.u.d.j_2;
import m.u.d.k_2;
import org.jetbrains.annotations.NotNull;

/**
 * Answers two calls from the root detector: "rootFlags" returns a description string and
 * "isRootedDevice" a boolean.
 */
public final class RootFlagsPlugin extends PluginBase {

    @NotNull
    public final RootDetector repository;
    @NotNull
    public final String channelName = "com.melvato.plugins/rootFlags";
    @NotNull
    public final Map<String, l_2<Object, Object>> handlers;

    public RootFlagsPlugin(@NotNull RootDetector rootFlagsRepository) {
        j_2.f(rootFlagsRepository, "rootFlagsRepository");
        repository = rootFlagsRepository;
        final class RootSignalsDescription extends k_2<String> implements l_2<Object, Object> {
            RootSignalsDescription() {
                super(1);
            }

            /**
             * The argument is ignored, and the detector is asked on every call, so nothing is
             * cached in this plugin.
             */
            @Override
            public final String b(Object it) {
                return RootFlagsPlugin.this.repository.describeRootSignals();
            }
        }
        final class RootedCheck extends k_2 implements l_2<Object, Object> {
            RootedCheck() {
                super(1);
            }

            public final boolean check(Object it) {
                // Evaluated per call, so a changed device state shows up on the next call without
                // recreating the plugin.
                return RootFlagsPlugin.this.repository.isDeviceRooted();
            }

            @Override
            public Object b(Object o) {
                return check(o);
            }
        }
        handlers = y.f(
                m_2.a("rootFlags", new RootSignalsDescription()),
                m_2.a("isRootedDevice", new RootedCheck())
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
