package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.PluginRegistry;

/**
 * The registrant the Flutter tool generates for the app: it adds the project's Flutter plug-ins
 * (the tree's FlutterPlugin classes under their own names) to the engine.
 */
public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {
    }

    public static void registerWith(FlutterEngine flutterEngine) {
        PluginRegistry plugins = flutterEngine.getPlugins();
        plugins.add(new app.cast.player.ChromecastPlugin());
        plugins.add(new app.deviceinfo.DeviceInfoPlugin());
        plugins.add(new app.di.PlayerPlugin());
        plugins.add(new app.display.DisplayModePlugin());
        plugins.add(new app.flutter.plugin.view.PlayerViewPlugin());
        plugins.add(new app.migration.MigrationPlugin());
        plugins.add(new app.offline.OfflinePlugin());
        plugins.add(new app.plugin.PluginEntry());
        plugins.add(new app.siminfo.HorizonSimInfoPlugin());
        plugins.add(new app.zalneren.plugin.ZalneRenPlugin());
        plugins.add(new horizon.analytics.AnalyticsPlugin());
        plugins.add(new secure.storage.SecureStoragePlugin());
        plugins.add(new speech.recognition.SpeechRecognitionPlugin());
    }
}
