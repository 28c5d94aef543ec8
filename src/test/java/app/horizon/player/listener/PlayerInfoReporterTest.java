package app.horizon.player.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.di.PlayerPlugin;
import io.flutter.embedding.engine.FlutterEngine;
import start.Dart;

@RunWith(RobolectricTestRunner.class)
public class PlayerInfoReporterTest {

    @Test
    public void dartHearsThePlayerInfoEverySecondOnlyWhileTheConfigurationAsksForIt() {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.getPlugins().add(new PlayerPlugin());
        List<Map<String, Object>> lines = new CopyOnWriteArrayList<>();
        Dart dart = new Dart(engine, lines::add);
        dart.listen("horizon_player/player_info", null);

        dart.call("horizon_player", "setConfiguration", Collections.singletonMap("playerInfo", true));
        Dart.pass(2500);
        long whileAsked = infoEvents(lines);
        dart.call("horizon_player", "setConfiguration", Collections.singletonMap("playerInfo", false));
        Dart.pass(100);
        long whenCleared = infoEvents(lines);
        Dart.pass(2000);

        assertTrue(whileAsked >= 2);
        assertEquals(whenCleared, infoEvents(lines));
    }

    private static long infoEvents(List<Map<String, Object>> lines) {
        return lines.stream().filter(line -> "horizon_player/player_info".equals(line.get("event"))
                && String.valueOf(line.get("value")).startsWith("playWhenReady:")).count();
    }
}
