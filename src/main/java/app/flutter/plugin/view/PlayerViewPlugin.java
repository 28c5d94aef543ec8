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
  public final void setPlayerView(m.u.c.a<? extends View> playerView) {
      delegate.setPlayerView(playerView);
  }

  @Override
  public void onAttachedToEngine(k.a.d.b.j.a.b flutterPluginBinding) {
    m.u.d.j_2.f(flutterPluginBinding, "flutterPluginBinding");
        delegate.onAttachedToEngine(flutterPluginBinding);
  }

  @Override
  public void onDetachedFromEngine(k.a.d.b.j.a.b binding) {
    m.u.d.j_2.f(binding, "binding");
        delegate.onDetachedFromEngine(binding);
     }
}
