package app.display;

import static org.junit.Assert.assertEquals;

import android.view.Display;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

import start.Dart;

@RunWith(RobolectricTestRunner.class)
public class DisplayModePluginTest {
    private static final String CHANNEL = "horizon_display_mode";

    @Test
    public void fiftyHertzOptionPrefersTheFiftyHertzModeAndTurningItOffRestoresTheMode() {
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(1, 1920, 1080, 60f), new Display.Mode(2, 1920, 1080, 50f), new Display.Mode(3, 1280, 720, 50f));
        FlutterActivity activity = Robolectric.buildActivity(FlutterActivity.class).setup().get();
        FlutterEngine engine = activity.getFlutterEngine();
        engine.getPlugins().add(new DisplayModePlugin());
        Dart dart = new Dart(engine, line -> { });

        List<?> modes = (List<?>) dart.call(CHANNEL, "getSupportedModes", null).get("reply");
        assertEquals(3, modes.size());

        dart.call(CHANNEL, "onOptionSelected", Collections.singletonMap("enabled", true));
        assertEquals(2, activity.getWindow().getAttributes().preferredDisplayModeId);
        assertEquals(2, ((Map<?, ?>) dart.call(CHANNEL, "getPreferredMode", null).get("reply")).get("id"));

        dart.call(CHANNEL, "onOptionSelected", Collections.singletonMap("enabled", false));
        int current = activity.getDisplay().getMode().getModeId();
        assertEquals(current, activity.getWindow().getAttributes().preferredDisplayModeId);
    }
}
