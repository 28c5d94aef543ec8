package app.flutter.plugin;

import android.view.View;

import app.media.player.PlayerPlugin;

import m.u.d.i_2;
import m.u.d.t;

// Bound reference to PlayerPlugin.getPlayerView, handed out as a View supplier.
public final class PlayerViewRef extends i_2 implements m.u.c.a<View> {

  /**
   * Keeps playerPlugin as receiver. Each e() call fetches getPlayerView anew rather than caching a
   * view.
   */
  public PlayerViewRef(PlayerPlugin playerPlugin) {
    super(0, playerPlugin);
  }

  @Override
  public final String j() {
    return "getPlayerView";
  }

  @Override
  public final m.z.c l() {
    return t.b(PlayerPlugin.class);
  }

  @Override
  public final String o() {
    // JVM descriptor: no arguments, returning android.view.View.
    return "getPlayerView()Landroid/view/View;";
  }

  @Override
  public final View e() {
    return ((PlayerPlugin)this.p).getPlayerView();
  }
}
