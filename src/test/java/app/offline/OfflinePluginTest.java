package app.offline;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Dart;

@RunWith(RobolectricTestRunner.class)
public class OfflinePluginTest {

    @Test
    public void aPlayAssetIntentReachesDartThroughTheEngineThatKoinProvides() {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        List<Map<String, Object>> lines = new ArrayList<>();
        new Dart(engine, lines::add);
        OfflinePlugin plugin = new OfflinePlugin();
        engine.getPlugins().add(plugin);

        plugin.handleIntent(new Intent("ACTION_PLAY_ASSET").putExtra("EXTRA_ASSET_ID", "42"));

        Map<String, Object> call = lines.get(lines.size() - 1);
        assertEquals("horizon_offline", call.get("invoke"));
        assertEquals("playOfflineAsset", call.get("method"));
        assertEquals("42", call.get("args"));
    }
}
