package app.plugins;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public abstract class PluginBase {
  public k.a.e.a.i_2 channel;

  public abstract String getChannelName();

  public abstract Map<String, Function1<Object, Object>> getHandlers();

  public void register(k.a.e.a.b messenger) {
    Intrinsics.checkNotNullParameter(messenger, "messenger");
    k.a.e.a.i_2 methodChannel = new k.a.e.a.i_2(messenger, this.getChannelName());
    this.channel = methodChannel;
    if (methodChannel != null) {
      methodChannel.e(new k.a.e.a.i_2.c() {
        @Override
        public final void onMethodCall(k.a.e.a.h_2 call, k.a.e.a.i_2.d_2 result) {
          // call.a is the method name and call.b its argument, which is passed to the handler
          // unchanged.
          Function1<Object, Object> handler = PluginBase.this.getHandlers().get(call.a);
          if (handler == null) {
            // Unknown method names are reported as not implemented rather than as an error.
            result.notImplemented();
          } else {
            Object value = handler.b(call.b);
            // Handlers without a result report null back to the caller
            result.success(value instanceof Unit ? null : value);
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
