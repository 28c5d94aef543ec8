package app.flutter.plugin;

import android.view.View;

import app.di.PlayerPlugin;

import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Reflection;

// Bound reference to PlayerPlugin.getPlayerView, handed out as a View supplier.
public final class PlayerViewRef extends FunctionReference implements kotlin.jvm.functions.Function0 {

  /**
   * Keeps playerPlugin as receiver. Each invoke() call fetches getPlayerView anew rather than caching a
   * view.
   */
  public PlayerViewRef(PlayerPlugin playerPlugin) {
    super(0, playerPlugin);
  }

  @Override
  public final String getName() {
    return "getPlayerView";
  }

  @Override
  public final kotlin.reflect.KDeclarationContainer getOwner() {
    return Reflection.getOrCreateKotlinClass(PlayerPlugin.class);
  }

  @Override
  public final String getSignature() {
    // JVM descriptor: no arguments, returning android.view.View.
    return "getPlayerView()Landroid/view/View;";
  }

  @Override
  public final View invoke() {
    return ((PlayerPlugin)this.receiver).getPlayerView();
  }
}
