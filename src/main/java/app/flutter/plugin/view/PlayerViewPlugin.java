/*
 * Flutter plugin that passes its engine attach and detach callbacks, and any player view supplier,
 * straight to one PlayerViewDelegate. Bindings are null-checked here before forwarding. Suppliers
 * are not, so the null sent on detach reaches the delegate.
 */
package app.flutter.plugin.view;

import android.view.View;

public final class PlayerViewPlugin implements io.flutter.embedding.engine.plugins.FlutterPlugin {
  /**
   * It is created once per plugin and is final, so every call goes to the same delegate.
   */
  public final PlayerViewDelegate delegate = new PlayerViewDelegate();

  public final void setPlayerView(kotlin.jvm.functions.Function0<? extends View> playerView) {
      delegate.setPlayerView(playerView);
  }

  @Override
  public void onAttachedToEngine(io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(flutterPluginBinding, "flutterPluginBinding");
        delegate.onAttachedToEngine(flutterPluginBinding);
  }

  @Override
  public void onDetachedFromEngine(io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding binding) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(binding, "binding");
        delegate.onDetachedFromEngine(binding);
     }
}
