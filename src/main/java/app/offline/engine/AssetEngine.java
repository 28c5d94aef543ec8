package app.offline.engine;

import android.content.Intent;

/**
 * EngineStarter calls start only after registration reports success.
 */
public interface AssetEngine extends k.a.d.b.j.a {
    void handleIntent(Intent intent);

    void resume();

    void start();

    void stop();
}
