/*
 * Connects deep links to Flutter over two channels: a method channel from PluginBase, and an event
 * channel named after it with a /deeplink suffix. register wires the event channel to three small
 * lambdas that write, clear and read the eventSink field. sendDeeplink then pushes a URI string
 * through whatever sink is stored there. That field is the only shared state, so sendDeeplink must
 * be called on the same instance that was registered.
 */
package app.plugins;

import channel.bridge.EventChannelHandler;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DeeplinkPlugin extends PluginBase {
  @Override
  public String getChannelName() {
    return this.channelName;
  }

  @Override
  public Map<String, Function1<Object, Object>> getHandlers() {
    return this.handlers;
  }

  /**
   * Null until the channel setter runs, and set back to null by the clearer.
   */
  public io.flutter.plugin.common.EventChannel.EventSink eventSink;
  public final String channelName;
  public final Map<String, Function1<Object, Object>> handlers;

  public DeeplinkPlugin() {
    this.channelName = "horizon_deeplink_support";
    this.handlers = MapsKt.mapOf(TuplesKt.to("initialRoute", DeeplinkPlugin.InitialRouteHandler.INSTANCE));
  }

  @Override
  public void register(final io.flutter.plugin.common.BinaryMessenger messenger) {
    Intrinsics.checkNotNullParameter(messenger, "messenger");
    // super sets up the method channel on the base name. The event channel below uses that name
    // plus /deeplink, for example horizon_deeplink_support/deeplink.
    super.register(messenger);
    io.flutter.plugin.common.EventChannel deeplinkChannel = new io.flutter.plugin.common.EventChannel(messenger, this.getChannelName() + "/deeplink");
    final class ChannelSetter extends Lambda implements Function1 {
      public final void set(io.flutter.plugin.common.EventChannel.EventSink sink) {
        DeeplinkPlugin.this.eventSink = sink;
      }

      @Override
      public Object invoke(Object argument) {
        set((io.flutter.plugin.common.EventChannel.EventSink) argument);
        return Unit.INSTANCE;
      }

      public ChannelSetter() {
        super(1);
      }
    }

    final class ChannelClearer extends Lambda implements kotlin.jvm.functions.Function0 {
      public final void clear() {
        DeeplinkPlugin.this.eventSink = null;
      }

      @Override
      public Object invoke() {
        clear();
        return Unit.INSTANCE;
      }

      public ChannelClearer() {
        super(0);
      }
    }

    final class ChannelGetter extends Lambda<io.flutter.plugin.common.EventChannel.EventSink> implements kotlin.jvm.functions.Function0<io.flutter.plugin.common.EventChannel.EventSink> {
      @Override
      public final io.flutter.plugin.common.EventChannel.EventSink invoke() {
        return DeeplinkPlugin.this.eventSink;
      }

      public ChannelGetter() {
        super(0);
      }
    }

    deeplinkChannel.setStreamHandler(new EventChannelHandler(new ChannelSetter(), new ChannelClearer(), new ChannelGetter()));
  }

  // Returns null when no listener is attached to the deeplink channel
  public final Unit sendDeeplink(String uri) {
    Intrinsics.checkNotNullParameter(uri, "uri");
    // The field is copied to a local once, so the null check and the success call act on the same
    // sink even if the clearer runs in between.
    io.flutter.plugin.common.EventChannel.EventSink eventSink = this.eventSink;
    Unit result;
    if (eventSink != null) {
      eventSink.success(uri);
      result = Unit.INSTANCE;
    } else {
      result = null;
    }
    return result;
  }

  public static final class InitialRouteHandler extends Lambda<Object> implements Function1<Object, Object> {
    public static final DeeplinkPlugin.InitialRouteHandler INSTANCE = new DeeplinkPlugin.InitialRouteHandler();

    public InitialRouteHandler() {
      super(1);
    }

    @Override
    public final Void invoke(Object it) {
      return null;
    }
  }
}
