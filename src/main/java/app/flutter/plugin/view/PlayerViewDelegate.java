package app.flutter.plugin.view;

import android.view.View;

// Plugin that ignores the player view supplier and engine binding events.
public final class PlayerViewDelegate implements k.a.d.b.j.a {

  @Override
  public void onAttachedToEngine(k.a.d.b.j.a.b flutterPluginBinding) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(flutterPluginBinding, "flutterPluginBinding");
  }

  @Override
  public void onDetachedFromEngine(k.a.d.b.j.a.b binding) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(binding, "binding");
  }

  /**
   * Also receives null from PlayerViewBridge.detach. No reference to the supplier is kept.
   */
  public final void setPlayerView(kotlin.jvm.functions.Function0<? extends View> playerView) {
  }
}
