package horizon.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.conviva.sdk.ConvivaAnalytics;
import com.conviva.sdk.ConvivaVideoAnalytics;

import conviva.module.ConvivaModule;
import horizon.analytics.conviva.ConvivaAnalyticsTracker;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContextExtKt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Dart;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsPluginTest {

    @Test
    public void aSessionStartedFromDartReportsItsContentAndPlaybackEventsToConviva() {
        Application app = RuntimeEnvironment.getApplication();
        GlobalContextExtKt.loadKoinModules(ConvivaModule.getModule());
        FlutterEngine engine = new FlutterEngine(app);
        AnalyticsPlugin plugin = new AnalyticsPlugin();
        engine.getPlugins().add(plugin);
        Dart dart = new Dart(engine, line -> { });

        Map<String, Object> device = new HashMap<>();
        device.put("viewerId", "viewer-1");
        device.put("streamUrl", "https://cdn.test/live.mpd");
        device.put("streamType", "LIVE");
        Map<String, Object> configuration = new HashMap<>();
        configuration.put("convivaKey", "key-1");
        configuration.put("convivaURL", "https://gateway.test");
        Map<String, Object> session = new HashMap<>();
        session.put("deviceMetadata", device);
        session.put("configuration", configuration);
        Map<String, Object> reply = dart.call("horizon_analytics", "startSession", session);
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("duration", 120);
        dart.call("horizon_analytics", "setMetadata", metadata);
        Map<String, Object> event = new HashMap<>();
        event.put("eventName", "Stream changed");
        dart.call("horizon_analytics", "trackPlaybackEvent", event);

        ConvivaVideoAnalytics video = ((ConvivaAnalyticsTracker) plugin.getTracker()).videoAnalytics;
        assertEquals("", reply.get("reply"));
        assertEquals("key-1", ConvivaAnalytics.customerKey);
        assertEquals("https://gateway.test", ConvivaAnalytics.settings.get("gatewayUrl"));
        assertEquals("https://cdn.test/live.mpd", video.contentInfo.get("Conviva.streamUrl"));
        assertEquals(true, video.contentInfo.get("Conviva.isLive"));
        assertEquals(120, video.contentInfo.get("Conviva.duration"));
        assertEquals("Stream changed", video.events.get(0));
    }
}
