/*
 * Base class for plugins that answer Flutter method channel calls by name. A subclass supplies the
 * channel name and a map from method name to a one-argument handler. register binds a
 * MethodChannel on a messenger, and close detaches the handler again. Nothing answers until
 * register has been called.
 */
package app.plugins;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public abstract class PluginBase {
  /**
   * Set only by register and null before that, so close on an unregistered plugin does nothing.
   */
  public io.flutter.plugin.common.MethodChannel channel;

  public abstract String getChannelName();

  public abstract Map<String, Function1<Object, Object>> getHandlers();

  public void register(io.flutter.plugin.common.BinaryMessenger messenger) {
    Intrinsics.checkNotNullParameter(messenger, "messenger");
    io.flutter.plugin.common.MethodChannel methodChannel = new io.flutter.plugin.common.MethodChannel(messenger, this.getChannelName());
    this.channel = methodChannel;
    if (methodChannel != null) {
      methodChannel.setMethodCallHandler(new io.flutter.plugin.common.MethodChannel.MethodCallHandler() {
        @Override
        public final void onMethodCall(io.flutter.plugin.common.MethodCall call, io.flutter.plugin.common.MethodChannel.Result result) {
          // call.method is the method name and call.arguments its argument, which is passed to the handler
          // unchanged.
          Function1<Object, Object> handler = PluginBase.this.getHandlers().get(call.method);
          if (handler == null) {
            result.notImplemented();
          } else {
            Object value = handler.invoke(call.arguments);
            // Handlers without a result report null back to the caller
            result.success(value instanceof Unit ? null : value);
          }
        }
      });
    }

  }

  public final void close() {
    io.flutter.plugin.common.MethodChannel methodChannel = this.channel;
    if (methodChannel != null) {
      // Only the call handler is removed. The channel field keeps pointing at the old channel, and
      // calling register again creates a new one.
      methodChannel.setMethodCallHandler(null);
    }

  }

  public PluginBase() {
  }
}
