/*
 * Callback pair told when a FlutterEngine is attached and when it is detached.
 */
package app.widget;

import org.jetbrains.annotations.NotNull;

public interface EngineCallback {
    void onEngineAttached(@NotNull io.flutter.embedding.engine.FlutterEngine engine);

    void onEngineDetached();
}
