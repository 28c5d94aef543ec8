package app.plugins;

import channel.bridge.EventChannelHandler;

import java.util.Map;

import m.m_2;
import m.o_2;
import m.p.x;
import m.u.c.l_2;
import m.u.d.j_2;
import m.u.d.k_2;

public final class DeeplinkPlugin extends PluginBase {
  @Override
  public String getChannelName() {
    return this.channelName;
  }

  @Override
  public Map<String, l_2<Object, Object>> getHandlers() {
    return this.handlers;
  }

  public k.a.e.a.c.b eventSink;
  public final String channelName;
  public final Map<String, l_2<Object, Object>> handlers;

  public DeeplinkPlugin() {
    this.channelName = "horizon_deeplink_support";
    this.handlers = x.b(m_2.a("initialRoute", DeeplinkPlugin.InitialRouteHandler.INSTANCE));
  }

  @Override
  public void register(final k.a.e.a.b messenger) {
    j_2.f(messenger, "messenger");
    // super.register sets up the method channel that serves "initialRoute".
    super.register(messenger);
    // Events go out on a second channel: "horizon_deeplink_support/deeplink".
    k.a.e.a.c deeplinkChannel = new k.a.e.a.c(messenger, this.getChannelName() + "/deeplink");
    final class ChannelSetter extends k_2 implements l_2 {
      public final void set(k.a.e.a.c.b sink) {
        // Stores the sink handed over through EventChannelHandler. sendDeeplink reads it.
        DeeplinkPlugin.this.eventSink = sink;
      }

      @Override
      public Object b(Object argument) {
        set((k.a.e.a.c.b) argument);
        return o_2.a;
      }

      public ChannelSetter() {
        super(1);
      }
    }

    final class ChannelClearer extends k_2 implements m.u.c.a {
      public final void clear() {
        DeeplinkPlugin.this.eventSink = null;
      }

      @Override
      public Object e() {
        clear();
        return o_2.a;
      }

      public ChannelClearer() {
        super(0);
      }
    }

    final class ChannelGetter extends k_2<k.a.e.a.c.b> implements m.u.c.a<k.a.e.a.c.b> {
      @Override
      public final k.a.e.a.c.b e() {
        return DeeplinkPlugin.this.eventSink;
      }

      public ChannelGetter() {
        super(0);
      }
    }

    deeplinkChannel.d(new EventChannelHandler(new ChannelSetter(), new ChannelClearer(), new ChannelGetter()));
  }

  // Returns null when no listener is attached to the deeplink channel
  public final o_2 sendDeeplink(String uri) {
    j_2.f(uri, "uri");
    // The field is read once into a local, so the null check and the send use the same sink.
    k.a.e.a.c.b eventSink = this.eventSink;
    o_2 result;
    // With no sink attached, the deeplink is dropped, not queued.
    if (eventSink != null) {
      eventSink.success(uri);
      result = o_2.a;
    } else {
      result = null;
    }
    return result;
  }

  public static final class InitialRouteHandler extends k_2 implements l_2 {
    public static final DeeplinkPlugin.InitialRouteHandler INSTANCE = new DeeplinkPlugin.InitialRouteHandler();

    public InitialRouteHandler() {
      super(1);
    }

    @Override
    public final Void b(Object it) {
      // "initialRoute" always answers null.
      return null;
    }
  }
}
