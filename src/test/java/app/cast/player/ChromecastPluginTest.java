package app.cast.player;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import start.Dart;

@RunWith(RobolectricTestRunner.class)
public class ChromecastPluginTest {

    @Test
    public void mediaCastFromDartOnAStartedSessionIsReportedPlayingThenPaused() {
        List<Map<String, Object>> events = new ArrayList<>();
        Dart dart = castFromDart(events, "horizon_chromecast/devices", "horizon_chromecast/mediaPlayerState",
                "horizon_chromecast/mediaInformation");
        dart.call("horizon_chromecast", "pause", null);

        List<Object> states = new ArrayList<>();
        Map<?, ?> information = null;
        List<Object> devices = new ArrayList<>();
        for (Map<String, Object> event : events) {
            if ("horizon_chromecast/mediaPlayerState".equals(event.get("event"))) {
                states.add(event.get("value"));
            } else if ("horizon_chromecast/devices".equals(event.get("event"))) {
                devices.add(event.get("value"));
            } else {
                information = (Map<?, ?>) event.get("value");
            }
        }
        // Dart hears the device found, then picked.
        assertEquals(List.of(List.of(Map.of("id", "receiver-1", "name", "Living room", "isSelected", false)),
                List.of(Map.of("id", "receiver-1", "name", "Living room", "isSelected", true))), devices);
        assertEquals(Arrays.asList("playing", "playing", "playing", "paused"), states);
        assertEquals(2, information.get("streamType"));
    }

    @Test
    public void playAndPauseFromDartToggleThePlaybackAndStopEndsIt() {
        List<Map<String, Object>> events = new ArrayList<>();
        Dart dart = castFromDart(events, "horizon_chromecast/mediaPlayerState");
        events.clear();

        dart.call("horizon_chromecast", "pause", null);
        dart.call("horizon_chromecast", "play", null);
        dart.call("horizon_chromecast", "stop", null);

        List<Object> states = new ArrayList<>();
        for (Map<String, Object> event : events) {
            states.add(event.get("value"));
        }
        // Each settled state comes after the end of buffering, which Dart hears as playing.
        assertEquals(Arrays.asList("playing", "paused", "playing", "playing", "playing", "idle"), states);
    }

    // The plug-in on an engine, Dart listening to the streams, connected to a found receiver and
    // casting a stream at 12 s; the streams' events go to events.
    private static Dart castFromDart(List<Map<String, Object>> events, String... streams) {
        FlutterActivity activity = Robolectric.buildActivity(FlutterActivity.class).setup().get();
        FlutterEngine engine = activity.getFlutterEngine();
        engine.getPlugins().add(new ChromecastPlugin());
        engine.attachToActivity(activity);
        Dart dart = new Dart(engine, line -> {
            if (line.containsKey("event")) {
                events.add(line);
            }
        });
        for (String stream : streams) {
            dart.listen(stream, null);
        }

        CastContext.getSharedInstance(activity).addDiscoveredDevice(activity, new CastDevice("receiver-1", "Living room"));
        dart.call("horizon_chromecast", "connect", "receiver-1");
        Map<String, Object> media = new HashMap<>();
        media.put("entity", "https://cdn.test/asset.mpd");
        media.put("currentTime", 12.0);
        media.put("customData", new HashMap<>());
        dart.call("horizon_chromecast", "cast", media);
        return dart;
    }
}
