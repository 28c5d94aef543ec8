/*
 * Streams multi-window state changes to the Flutter side over an event channel named after the
 * plugin channel with "/stream" appended. It defines no method handlers. register() wires an
 * EventChannelHandler with three callbacks that set, clear and read eventSink, so the sink is
 * non-null only while a listener is attached. sendState() posts a boolean to that sink.
 */
package app.plugins;

import java.util.Map;

import channel.bridge.EventChannelHandler;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import org.jetbrains.annotations.NotNull;

public final class MultiWindowModePlugin extends PluginBase {

    @NotNull
    public final String channelName = "com.melvato.plugins/multiWindowMode";
    @NotNull
    public final Map<String, Function1<Object, Object>> handlers = MapsKt.emptyMap();
    public io.flutter.plugin.common.EventChannel eventChannel;
    /**
     * Assigned and cleared by the callbacks created in register(), and read by sendState().
     */
    public io.flutter.plugin.common.EventChannel.EventSink eventSink;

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

    @Override
    public void register(@NotNull io.flutter.plugin.common.BinaryMessenger messenger) {
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        // The base registration runs first, and the event stream is then created on the same
        // messenger.
        super.register(messenger);
        final class SinkSetter extends Lambda implements Function1 {
            SinkSetter() {
                super(1);
            }

            public final void setSink(io.flutter.plugin.common.EventChannel.EventSink value) {
                eventSink = value;
            }

            @Override
            public Object invoke(Object o) {
                setSink((io.flutter.plugin.common.EventChannel.EventSink) o);
                return Unit.INSTANCE;
            }
        }
        final class ChannelClearer extends Lambda implements kotlin.jvm.functions.Function0 {
            ChannelClearer() {
                super(0);
            }

            public final void clearChannel() {
                eventSink = null;
            }

            @Override
            public Object invoke() {
                clearChannel();
                return Unit.INSTANCE;
            }
        }
        final class SinkGetter extends Lambda<io.flutter.plugin.common.EventChannel.EventSink> implements kotlin.jvm.functions.Function0<io.flutter.plugin.common.EventChannel.EventSink> {
            SinkGetter() {
                super(0);
            }

            @Override
            public final io.flutter.plugin.common.EventChannel.EventSink invoke() {
                return eventSink;
            }
        }
        // The stream's name is getChannelName() plus "/stream", separate from the method channel
        // name.
        new io.flutter.plugin.common.EventChannel(messenger, getChannelName() + "/stream")
                .setStreamHandler(new EventChannelHandler(new SinkSetter(), new ChannelClearer(), new SinkGetter()));

    }

    public final void sendState(boolean state) {
        Boolean value = state;
        // With no listener the state is dropped, not queued, so a listener that attaches later
        // sees only the next change.
        if (eventSink != null) {
            eventSink.success(value);
        }

    }
}
