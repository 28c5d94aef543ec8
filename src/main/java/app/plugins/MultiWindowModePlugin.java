package app.plugins;

import java.util.Map;

import channel.bridge.EventChannelHandler;
import m.o_2;
import m.p.y;
import m.u.c.l_2;
import m.u.d.j_2;
import m.u.d.k_2;
import org.jetbrains.annotations.NotNull;

/**
 * Exposes a boolean state to listeners on a separate event stream; the handler map is empty, so no
 * method calls are answered here.
 */
public final class MultiWindowModePlugin extends PluginBase {

    @NotNull
    public final String channelName = "com.melvato.plugins/multiWindowMode";
    @NotNull
    public final Map<String, l_2<Object, Object>> handlers = y.d();
    public k.a.e.a.c eventChannel;
    public k.a.e.a.c.b eventSink;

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

    @Override
    public void register(@NotNull k.a.e.a.b messenger) {
        j_2.f(messenger, "messenger");
        super.register(messenger);
        // Holds the sink the stream handler passes in; sendState can only deliver while one is
        // set.
        final class SinkSetter extends k_2 implements l_2<Object, Object> {
            SinkSetter() {
                super(1);
            }

            public final void setSink(k.a.e.a.c.b value) {
                eventSink = value;
            }

            @Override
            public Object b(Object o) {
                setSink((k.a.e.a.c.b) o);
                return o_2.a;
            }
        }
        final class ChannelClearer extends k_2 implements m.u.c.a {
            ChannelClearer() {
                super(0);
            }

            public final void clearChannel() {
                eventChannel = null;
            }

            @Override
            public Object e() {
                clearChannel();
                return o_2.a;
            }
        }
        final class SinkGetter extends k_2<k.a.e.a.c.b> implements m.u.c.a<k.a.e.a.c.b> {
            SinkGetter() {
                super(0);
            }

            @Override
            public final k.a.e.a.c.b e() {
                return eventSink;
            }
        }
        // The stream name is the method channel name plus "/stream", so both share one prefix.
        new k.a.e.a.c(messenger, getChannelName() + "/stream")
                .d(new EventChannelHandler(new SinkSetter(), new ChannelClearer(), new SinkGetter()));

    }

    public final void sendState(boolean state) {
        Boolean value = state;
        // With no listener attached the state is dropped, not queued for a later listener.
        if (eventSink != null) {
            eventSink.success(value);
        }

    }
}
