/*
 * Contract for objects that hook into a FlutterEngine and later let it go.
 */
package app.flutter.plugin;

public interface PluginHost {
  void attach(io.flutter.embedding.engine.FlutterEngine flutterEngine);

  void detach();
}
