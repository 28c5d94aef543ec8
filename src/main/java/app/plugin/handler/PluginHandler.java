/*
 * Receives engine attach and detach events forwarded by PluginEntry.
 */
package app.plugin.handler;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;

public interface PluginHandler {
    void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding);

    void onDetachedFromEngine(FlutterPluginBinding binding);
}
