/*
 * Plugin contract for an engine that can be started, resumed and stopped, and that is handed
 * intents.
 */
package app.offline.engine;

import android.content.Intent;

public interface AssetEngine extends io.flutter.embedding.engine.plugins.FlutterPlugin {
    void handleIntent(Intent intent);

    void resume();

    void start();

    void stop();
}
