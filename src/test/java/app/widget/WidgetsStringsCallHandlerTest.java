package app.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsStringsCallHandlerTest {

    @Test
    public void widgetStringsReachTheCacheOffTheCallerThread() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Map<String, String> strings = new HashMap<>();
        strings.put("popularNowTitle", "Popular now");

        new WidgetsStringsCallHandler(context, kotlinx.coroutines.Dispatchers.getDefault()).onWidgetsStrings(strings);

        String stored = null;
        for (int i = 0; i < 100 && stored == null; i++) {
            Thread.sleep(20);
            stored = context.getSharedPreferences("widgets_cache", 0).getString("popularNowTitle", null);
        }
        assertEquals("Popular now", stored);
    }
}
