package app.plugins;

import java.util.Map;

import m.o_2;
import m.u.c.l_2;
import m.u.d.j_2;

public abstract class PluginBase {
  public k.a.e.a.i_2 channel;

  public abstract String getChannelName();

  public abstract Map<String, l_2<Object, Object>> getHandlers();

  public void register(k.a.e.a.b messenger) {
    j_2.f(messenger, "messenger");
    k.a.e.a.i_2 methodChannel = new k.a.e.a.i_2(messenger, this.getChannelName());
    this.channel = methodChannel;
    if (methodChannel != null) {
      methodChannel.e(new k.a.e.a.i_2.c() {
        @Override
        public final void onMethodCall(k.a.e.a.h_2 call, k.a.e.a.i_2.d_2 result) {
          // call.a is the method name and call.b its argument, which is passed to the handler
          // unchanged.
          l_2<Object, Object> handler = PluginBase.this.getHandlers().get(call.a);
          if (handler == null) {
            // Unknown method names are reported as not implemented rather than as an error.
            result.notImplemented();
          } else {
            Object value = handler.b(call.b);
            // Handlers without a result report null back to the caller
            result.success(value instanceof o_2 ? null : value);
          }
        }
      });
    }

  }

  /**
   * Detaches the handler but keeps the channel field. Calling register again creates a new
   * channel.
   */
  public final void close() {
    k.a.e.a.i_2 methodChannel = this.channel;
    if (methodChannel != null) {
      methodChannel.e(null);
    }

  }

  public PluginBase() {
  }
}
