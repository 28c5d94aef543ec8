package com.melvato.horizonx.widgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import androidx.work.WorkManagerInitializer;

import app.widget.EngineCallback;
import app.widget.PopularNowWidgetItem;
import app.widget.WidgetBackgroundService;

import com.google.gson.Gson;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.view.FlutterCallbackInformation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Reflection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Dart;

@RunWith(RobolectricTestRunner.class)
public class PopularNowWidgetProviderTest {
    private static final long CALLBACK_HANDLE = 4294967311L;

    @Test
    public void enabledWidgetCachesDartsPopularChannelsAndSkipsPeriodsWhileTheScreenIsOff() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(WorkManagerInitializer.class);

        // The Dart side registers its background entry point through the main engine's "widgets" channel.
        FlutterCallbackInformation entryPoint = new FlutterCallbackInformation("widgetsBackgroundMain", "", "package:app/widgets.dart");
        FlutterCallbackInformation.register(CALLBACK_HANDLE, entryPoint);
        FlutterEngine mainEngine = new FlutterEngine(app);
        ((EngineCallback) GlobalContext.INSTANCE.get().getScopeRegistry().getRootScope()
                .get(Reflection.getOrCreateKotlinClass(EngineCallback.class), null, null)).onEngineAttached(mainEngine);
        new Dart(mainEngine, line -> { }).call("widgets", "registrationBackgroundWork",
                Collections.singletonMap("background_callback", CALLBACK_HANDLE));

        new PopularNowWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        for (int i = 0; i < 500 && WidgetBackgroundService.backgroundEngine == null; i++) {
            Dart.pass(10);
        }
        FlutterEngine background = WidgetBackgroundService.backgroundEngine;
        assertSame(entryPoint, background.getDartExecutor().getExecutedCallback().callbackHandle);

        List<Object> asked = new ArrayList<>();
        Dart dart = new Dart(background, line -> {
            if (line.containsKey("invoke")) {
                asked.add(line.get("method"));
            }
        });
        Map<String, Object> channel = new HashMap<>();
        channel.put("title", "News at nine");
        channel.put("imageUrl", "http://127.0.0.1/live/news.jpg");
        channel.put("channelId", "news");
        channel.put("logo", "http://127.0.0.1/logo/news.png");
        channel.put("broadcastTime", "21:00");
        channel.put("scheduleId", "s-1");
        dart.answer("widgetsBackground", "getPopularNowChannels", Collections.singletonList(channel));
        dart.call("widgetsBackground", "widgetsBackgroundServiceInitialized", null);
        String cached = null;
        for (int i = 0; i < 500 && cached == null; i++) {
            Dart.pass(10);
            cached = app.getSharedPreferences("widgets_cache", 0).getString("popularNowWidgetItems", null);
        }
        assertArrayEquals(new PopularNowWidgetItem[] {new PopularNowWidgetItem("News at nine", "http://127.0.0.1/live/news.jpg",
                "news", "http://127.0.0.1/logo/news.png", "21:00", "s-1")}, new Gson().fromJson(cached, PopularNowWidgetItem[].class));

        // The next 30-minute period finds the screen off and leaves Dart unasked.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        Dart.pass(500);
        assertEquals(Collections.singletonList("getPopularNowChannels"), asked);
    }
}
