package app.flutter.plugin.view;

import android.view.View;

/**
 * Every call is forwarded to one delegate created with this plugin and never replaced.
 */
public final class PlayerViewPlugin implements k.a.d.b.j.a {
  public final PlayerViewDelegate delegate = new PlayerViewDelegate();

  /**
   * null, passed on detach, is forwarded unchanged.
   */
  public final void setPlayerView(kotlin.jvm.functions.Function0<? extends View> playerView) {
      delegate.setPlayerView(playerView);
  }

  @Override
  public void onAttachedToEngine(k.a.d.b.j.a.b flutterPluginBinding) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(flutterPluginBinding, "flutterPluginBinding");
        delegate.onAttachedToEngine(flutterPluginBinding);
  }

  @Override
  public void onDetachedFromEngine(k.a.d.b.j.a.b binding) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(binding, "binding");
        delegate.onDetachedFromEngine(binding);
     }
}
