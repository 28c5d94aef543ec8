package app.flutter.plugin.view;

import android.view.View;

// Plugin that ignores the player view supplier and engine binding events.
public final class PlayerViewDelegate implements k.a.d.b.j.a {

  @Override
  public void onAttachedToEngine(k.a.d.b.j.a.b flutterPluginBinding) {
    m.u.d.j_2.f(flutterPluginBinding, "flutterPluginBinding");
  }

  @Override
  public void onDetachedFromEngine(k.a.d.b.j.a.b binding) {
    m.u.d.j_2.f(binding, "binding");
  }

  /**
   * Also receives null from PlayerViewBridge.detach. No reference to the supplier is kept.
   */
  public final void setPlayerView(m.u.c.a<? extends View> playerView) {
  }
}
