package com.melvato.horizonx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;

import app.di.PlayerPlugin;

import com.adobe.marketing.mobile.MobileCore;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.conviva.sdk.ConvivaVideoAnalytics;
import com.melvato.horizonx.widgets.PopularNowWidgetProvider;

import horizon.analytics.AnalyticsPlugin;
import horizon.analytics.conviva.ConvivaAnalyticsTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import start.Dart;
import start.DeviceKeyStore;

/** MainActivity built from the manifest under HorizonApplication, with the Dart side on its engine. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Map<String, Object>> lines = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Dart dart;

    @Before
    public void start() {
        DeviceKeyStore.install();
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        controller = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        activity = controller.get();
        dart = new Dart(activity.getFlutterEngine(), lines::add);
    }

    @Test
    public void theAppStartsAdobeAndTheActivityRegistersThePluginBaseChannels() {
        assertEquals(app, MobileCore.application);
        assertTrue(MobileCore.started);
        dart.call("com.melvato.plugins/adobeConfiguration", "configureWithAppId", "launch-1");
        Map<String, Object> metrics = dart.call("com.melvato.plugins/displayMetrics", "shortestSide", null);

        assertEquals("launch-1", MobileCore.appId);
        assertEquals(320.0, metrics.get("reply"));
    }

    @Test
    public void aNewDeepLinkReachesTheDeeplinkStreamAndAPlayAssetIntentTheOfflinePlugin() {
        dart.listen("horizon_deeplink_support/deeplink", null);

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("upctvpl://watch/42")).addCategory(Intent.CATEGORY_BROWSABLE));
        controller.newIntent(new Intent("ACTION_PLAY_ASSET").putExtra("EXTRA_ASSET_ID", "7"));
        Dart.pass(10);

        assertEquals("upctvpl://watch/42", find("event", "horizon_deeplink_support/deeplink").get("value"));
        assertEquals("7", find("invoke", "horizon_offline").get("args"));
    }

    @Test
    public void aWidgetRowTapPushesTheChannelsRouteToTheRunningActivity() {
        // The list's fill-in intent on the template, as the home screen sends it.
        new PopularNowWidgetProvider().onReceive(app, new Intent(app, PopularNowWidgetProvider.class)
                .putExtra("com.melvato.horizonx.widgets.providers.KEY", "com.melvato.horizonx.widgets.providers.TAP")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)
                .putExtra("com.melvato.horizonx.widgets.CHANNEL_ID", "news"));
        Intent link = shadowOf(app).getNextStartedActivity();

        // Android resolves the link through the manifest to MainActivity, which runs singleTop.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        controller.newIntent(link);
        Dart.pass(10);

        Map<String, Object> push = find("invoke", "flutter/navigation");
        assertEquals("pushRoute", push.get("method"));
        assertEquals("/home/linearplayer/widget/news/?widgetType=mostPopular&widgetSize=compact&widgetElement=liveStill", push.get("args"));
    }

    @Test
    public void aColdDownloadPageLaunchStartsDartOnTheDownloadsRoute() {
        ActivityController<MainActivity> cold = Robolectric.buildActivity(MainActivity.class,
                new Intent("ACTION_OPEN_DOWNLOAD_PAGE").setClass(app, MainActivity.class)).create();
        List<Map<String, Object>> coldLines = new ArrayList<>();
        new Dart(cold.get().getFlutterEngine(), coldLines::add);

        cold.start();

        assertEquals("setInitialRoute", coldLines.get(0).get("method"));
        assertEquals("/downloads/page", coldLines.get(0).get("args"));
    }

    @Test
    public void aVolumeKeyStepsTheCastVolumeAndPublishesIt() {
        dart.listen("horizon_chromecast/connectionState", null);
        dart.listen("horizon_chromecast/volume", null);
        CastContext.getSharedInstance(activity).getSessionManager().startSession(new CastDevice("receiver-1", "Living room"));
        Dart.pass(10);

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        Dart.pass(10);

        // From the session's 1.0, one step of the 15-step music stream down.
        assertEquals(14 / 15.0, CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession().getVolume(), 1e-9);
        assertEquals(14 / 15.0, (Double) lines.get(lines.size() - 1).get("value"), 1e-9);
    }

    @Test
    public void multiWindowChangesReachTheWindowModeStream() {
        dart.listen("com.melvato.plugins/multiWindowMode/stream", null);

        shadowOf(activity).setInMultiWindowMode(true);
        activity.onMultiWindowModeChanged(true, new Configuration());
        Dart.pass(10);

        assertEquals(true, lines.get(lines.size() - 1).get("value"));
    }

    @Test
    public void results12And13ReachSecureStorageAnd400IsBroadcastAsTheAuthenticationFallback() {
        dart.listen("secure_storage/result", null);

        shadowOf(activity).callOnActivityResult(12, -1, null);
        shadowOf(activity).callOnActivityResult(13, 0, null);
        shadowOf(activity).callOnActivityResult(400, 3, null);
        Dart.pass(10);

        List<Object> results = new ArrayList<>();
        for (Map<String, Object> line : lines) {
            if (line.containsKey("event")) {
                results.add(line.get("value"));
            }
        }
        assertEquals(Arrays.asList("{\"state\":\"PromptToStoreCredentials\",\"result\":\"Success\"}",
                "{\"state\":\"Prefilled\",\"result\":\"Failure\"}"), results);
        Intent fallback = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.melvato.secure_storage.systemAuthentication.ACTION_AUTHENTICATION_FALLBACK", fallback.getAction());
        assertEquals(3, fallback.getIntExtra("ACTION_AUTHENTICATION_FALLBACK_RESULT_CODE", 0));
    }

    @Test
    public void thePictureInPictureRequestOpensPipActivity() {
        dart.call("horizon_player", "requestPictureInPictureMode", null);

        assertEquals(PIPActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLoadHandsThePlayerToTheAnalyticsTracker() {
        Map<String, Object> device = new HashMap<>();
        device.put("viewerId", "viewer-1");
        device.put("streamUrl", "http://127.0.0.1:9/live.mpd");
        device.put("streamType", "LIVE");
        Map<String, Object> session = new HashMap<>();
        session.put("deviceMetadata", device);
        session.put("configuration", Collections.singletonMap("convivaKey", "key-1"));
        dart.call("horizon_analytics", "startSession", session);

        Map<String, Object> load = new HashMap<>();
        load.put("url", "http://127.0.0.1:9/live.mpd");
        load.put("position", 0);
        dart.call("horizon_player", "load", load);

        ConvivaVideoAnalytics video = ((ConvivaAnalyticsTracker) ((AnalyticsPlugin) activity.getFlutterEngine().getPlugins()
                .get(AnalyticsPlugin.class)).getTracker()).videoAnalytics;
        PlayerPlugin player = (PlayerPlugin) activity.getFlutterEngine().getPlugins().get(PlayerPlugin.class);
        assertNotNull(video.player);
        assertSame(player.mainPlayerProvider.getPlayer().getPlayerInstance(), video.player);
    }

    @Test
    public void theLifecycleObserversAttachTheWidgetsChannelOnResumeAndDetachItOnDestroy() {
        Map<String, Object> resumed = dart.call("widgets", "registrationBackgroundWork", Collections.singletonMap("background_callback", 1L));

        controller.pause().stop().destroy();
        Map<String, Object> destroyed = dart.call("widgets", "registrationBackgroundWork", Collections.singletonMap("background_callback", 1L));

        assertEquals(true, resumed.get("reply"));
        assertEquals(true, destroyed.get("notImplemented"));
    }

    private Map<String, Object> find(String kind, String channel) {
        for (Map<String, Object> line : lines) {
            if (channel.equals(line.get(kind))) {
                return line;
            }
        }
        throw new AssertionError(kind + " " + channel + " not in " + lines);
    }
}
