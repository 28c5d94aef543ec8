package app.migration;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Dart;

@RunWith(RobolectricTestRunner.class)
public class MigrationPluginTest {
    @Test
    public void dartReceivesTheSessionOfTheEarlierInstall() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putInt("pref_last_version", 3)
                .putString("LastLoggedInUserName", "anna")
                .putString("pref_session", "{\"refreshToken\":\"rt1\",\"refreshTokenExpiry\":\"2030\",\"customer\":{}}")
                .commit();
        FlutterEngine engine = new FlutterEngine(app);
        engine.getPlugins().add(new MigrationPlugin());
        Dart dart = new Dart(engine, line -> { });

        Map<?, ?> data = (Map<?, ?>) dart.call("com.melvato.plugins/horizon_platform_migration", "getMigrationData", null).get("reply");

        assertEquals(true, data.get("isWelcomeScreenShown"));
        assertEquals("anna", data.get("username"));
        assertEquals("rt1", data.get("refreshToken"));
        assertEquals(false, data.get("isAnonymous"));
    }
}
