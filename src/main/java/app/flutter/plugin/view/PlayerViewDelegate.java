/*
 * End of the player-view chain: PlayerViewPlugin forwards both engine callbacks and each view
 * supplier here. The callbacks only reject a null binding.
 */
package app.flutter.plugin.view;

import android.view.View;

// Plugin that ignores the player view supplier and engine binding events.
public final class PlayerViewDelegate implements io.flutter.embedding.engine.plugins.FlutterPlugin {

  @Override
  public void onAttachedToEngine(io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(flutterPluginBinding, "flutterPluginBinding");
  }

  @Override
  public void onDetachedFromEngine(io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding binding) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(binding, "binding");
  }

  /**
   * Unlike the engine callbacks, this does no null check, so the null that PlayerViewBridge.detach
   * sends is accepted.
   */
  public final void setPlayerView(kotlin.jvm.functions.Function0<? extends View> playerView) {
  }
}
