package app.deviceinfo;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.webkit.WebSettings;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Dart;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoPluginTest {

    @Test
    public void getUserAgentAnswersTheWebViewUserAgentAndOtherMethodsAreNotImplemented() {
        Application app = RuntimeEnvironment.getApplication();
        FlutterEngine engine = new FlutterEngine(app);
        engine.getPlugins().add(new DeviceInfoPlugin());
        Dart dart = new Dart(engine, line -> { });

        Map<String, Object> reply = dart.call("horizon_device_info", "getUserAgent", null);
        Map<String, Object> unknown = dart.call("horizon_device_info", "getDeviceName", new ArrayList<>());

        assertEquals(WebSettings.getDefaultUserAgent(app), reply.get("reply"));
        assertEquals(true, unknown.get("notImplemented"));
    }
}
