/*
 * Links the engine's PlayerPlugin to its PlayerViewPlugin. attach looks both plugins up in the
 * engine's registry and gives the view plugin a PlayerViewRef that reads the view from
 * PlayerPlugin. detach undoes the link and clears both fields, so attach must run again before the
 * bridge is reused.
 */
package app.flutter.plugin;

import app.flutter.plugin.view.PlayerViewPlugin;
import app.di.PlayerPlugin;

public final class PlayerViewBridge implements PluginHost {
    public PlayerPlugin playerHost;

    public PlayerViewPlugin viewPlugin;

  @Override
  public void attach(io.flutter.embedding.engine.FlutterEngine flutterEngine) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        // get returns null for a plugin that is not registered. The instanceof test maps that
        // null, or any other type, to null.
        io.flutter.embedding.engine.plugins.FlutterPlugin playerPluginRaw = flutterEngine.getPlugins().get(PlayerPlugin.class);
        this.playerHost = playerPluginRaw instanceof PlayerPlugin
                ? (PlayerPlugin)playerPluginRaw
                : null;

        io.flutter.embedding.engine.plugins.FlutterPlugin playerViewPluginRaw = flutterEngine.getPlugins().get(PlayerViewPlugin.class);
        this.viewPlugin = playerViewPluginRaw instanceof PlayerViewPlugin
                ? (PlayerViewPlugin)playerViewPluginRaw
                : null;

      // If either plugin is missing, nothing is wired, but the plugin that was found stays in its
      // field.
      if (playerHost != null && viewPlugin != null) {
        PlayerViewRef ref = new PlayerViewRef(playerHost);
        this.viewPlugin.setPlayerView(ref);
      }
    }

  @Override
  public void detach() {
    // The supplier is cleared before the fields, while viewPlugin is still reachable.
    if (this.viewPlugin != null) {
      this.viewPlugin.setPlayerView(null);
    }

    this.viewPlugin = null;
    this.playerHost = null;
  }
}
