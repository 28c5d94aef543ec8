package app.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.ui.PlayerView;
import com.sun.net.httpserver.HttpServer;

import io.flutter.embedding.engine.FlutterEngine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.player.state.PlaybackStateHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kotlin.jvm.internal.Reflection;
import start.Dart;

@RunWith(RobolectricTestRunner.class)
public class HorizonPlayerTest {
    private HttpServer server;
    private String base;
    private String url;
    private FlutterEngine engine;
    private PlayerPlugin plugin;
    private Dart dart;
    private final List<Map<String, Object>> lines = new CopyOnWriteArrayList<>();

    @Before
    public void serveManifestsAndAttachPlugin() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Serves the manifests of the test resources' dash folder.
        server.createContext("/", exchange -> {
            byte[] manifest;
            try (InputStream in = getClass().getResourceAsStream("/dash" + exchange.getRequestURI().getPath())) {
                manifest = in.readAllBytes();
            }
            exchange.sendResponseHeaders(200, manifest.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(manifest);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        url = base + "two_languages.mpd";
        engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        plugin = new PlayerPlugin();
        engine.getPlugins().add(plugin);
        dart = new Dart(engine, lines::add);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void loadPlaysTheManifestStreamsThePositionUntilPausedAndHandsThePlayerToThePipState() {
        dart.listen("horizon_player/position", null);
        // The manifest data source asks Dart for the url to open.
        dart.answer("horizon_player", "getSegmentUrl", url);

        Map<String, Object> load = dart.call("horizon_player", "load", load(url));
        Dart.pass(3000);
        SimpleExoPlayer player = plugin.mainPlayerProvider.getPlayer().getPlayerInstance();
        boolean playingAfterLoad = player.isPlaying();
        dart.call("horizon_player", "pause", null);
        Dart.pass(1500);
        List<Double> positions = positions();
        Dart.pass(2000);

        assertEquals(true, load.get("reply"));
        assertTrue(playingAfterLoad);
        assertFalse(player.isPlaying());
        assertTrue(positions.size() >= 2);
        assertTrue(positions.get(positions.size() - 1) > positions.get(0));
        // Paused, the ticker keeps sending the same position.
        assertEquals(positions.get(positions.size() - 1), positions().get(positions().size() - 1));
        PlaybackStateHolder pipState = GlobalContext.INSTANCE.get().getScopeRegistry().getRootScope()
                .<PlaybackStateHolder>get(Reflection.getOrCreateKotlinClass(PlaybackStateHolder.class), null, null);
        assertSame(player, pipState.getPlayer());
    }

    @Test
    public void dartHearsThePlayerStateAndDurationOfALoadedManifest() {
        dart.listen("horizon_player/state", null);
        dart.listen("horizon_player/duration", null);
        dart.answer("horizon_player", "getSegmentUrl", url);

        dart.call("horizon_player", "load", load(url));
        Dart.pass(3000);

        assertEquals("playing", lastEvent("horizon_player/state"));
        assertEquals(30.0, lastEvent("horizon_player/duration"));
    }

    @Test
    public void aSelectedAudioTrackIsPlayedFromTheNextLoad() {
        dart.answer("horizon_player", "getSegmentUrl", url);
        dart.answer("horizon_player", "getSegmentUrl", url);
        dart.call("horizon_player", "load", load(url));
        Dart.pass(1000);
        String before = audioLanguage();

        Map<String, Object> track = new HashMap<>();
        track.put("id", "3");
        track.put("lang", "de");
        dart.call("horizon_player", "selectAudioTrack", track);
        dart.call("horizon_player", "load", load(url));
        Dart.pass(1000);

        assertEquals("en", before);
        assertEquals("de", audioLanguage());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void withoutAdBreaksDartHearsTheMarkedTrackListsEachStateAndTheSelectedTrackActive() {
        dart.listen("horizon_player/state", null);
        dart.listen("horizon_player/audioTracks", null);
        dart.listen("horizon_player/textTracks", null);
        dart.answer("horizon_player", "getSegmentUrl", url);
        Map<String, Object> configuration = new HashMap<>();
        configuration.put("hardOfHearingSubtitleLanguages", List.of("nl"));
        dart.call("horizon_player", "setConfiguration", configuration);

        dart.call("horizon_player", "load", load(url));
        Dart.pass(1000);
        dart.call("horizon_player", "pause", null);
        Map<String, Object> track = new HashMap<>();
        track.put("id", "a-de");
        track.put("lang", "de");
        dart.call("horizon_player", "selectAudioTrack", track);
        Dart.pass(100);

        assertEquals(List.of("buffering", "playing", "paused"), new ArrayList<>(new java.util.LinkedHashSet<>(events("horizon_player/state"))));
        List<Object> audioLists = events("horizon_player/audioTracks");
        assertEquals(2, audioLists.size());
        List<Map<String, Object>> before = (List<Map<String, Object>>) audioLists.get(0);
        List<Map<String, Object>> after = (List<Map<String, Object>>) audioLists.get(1);
        assertEquals(List.of(false, false), List.of(before.get(0).get("isActive"), before.get(1).get("isActive")));
        assertEquals("a-de", after.get(1).get("id"));
        assertEquals(List.of(false, true), List.of(after.get(0).get("isActive"), after.get(1).get("isActive")));
        Map<String, Object> text = ((List<Map<String, Object>>) events("horizon_player/textTracks").get(0)).get(0);
        assertEquals("nl", text.get("lang"));
        assertEquals(true, text.get("hardOfHearing"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void dpgGt12AndDashAdBreaksOfAManifestEachEndAfterTheyStart() {
        dart.listen("horizon_player/ads", null);
        List<List<Long>> breaks = new ArrayList<>();
        for (String type : List.of("dpg", "gt12", "dash")) {
            Map<String, Object> configuration = new HashMap<>();
            configuration.put("expectedAdBreaksType", type);
            dart.call("horizon_player", "setConfiguration", configuration);
            dart.answer("horizon_player", "getSegmentUrl", base + "markers.mpd");
            if (!type.equals("dash")) {
                // The SCTE marker's segmentation type, an ad break for dpg and gt12's break start.
                dart.answer("horizon_player", "parseSegmentationType", "30");
            }
            dart.call("horizon_player", "load", load(base + "markers.mpd"));
            Dart.pass(1000);
            List<Object> ads = events("horizon_player/ads");
            for (Map<String, Object> adBreak : (List<Map<String, Object>>) ads.get(ads.size() - 1)) {
                breaks.add(List.of((Long) adBreak.get("startTime"), (Long) adBreak.get("endTime")));
            }
        }

        assertEquals(List.of(List.of(20000L, 30000L), List.of(20000L, 30000L),
                List.of(20000L, 30000L), List.of(30000L, 40000L)), breaks);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anFfwdPlacementIsABreakOverItsPeriodWithItsCategory() {
        dart.listen("horizon_player/ads", null);
        Map<String, Object> configuration = new HashMap<>();
        configuration.put("expectedAdBreaksType", "ffwd");
        dart.call("horizon_player", "setConfiguration", configuration);
        dart.answer("horizon_player", "getSegmentUrl", base + "placement.mpd");
        dart.answer("horizon_player", "parsePlacement", Map.of("PlacementObject", "placement", "Category", "sponsor"));
        dart.call("horizon_player", "load", load(base + "placement.mpd"));
        Dart.pass(1000);

        List<Map<String, Object>> ads = (List<Map<String, Object>>) lastEvent("horizon_player/ads");
        assertEquals(1, ads.size());
        assertEquals(List.of(20000L, 30000L, "placement", "sponsor", "unknown"), List.of(ads.get(0).get("startTime"),
                ads.get(0).get("endTime"), ads.get(0).get("adMetadata"), ads.get(0).get("placementCategory"), ads.get(0).get("opportunityType")));
    }

    @Test
    public void aLiveLicenceFromDartIsStoredUsedAgainRenewedNearItsEndAndPlayedFromLicenseData() {
        String manifest = base + "protected.mpd";
        Map<String, Object> live = new HashMap<>();
        live.put("licensePersistencyEnabled", true);
        live.put("contentType", "live");
        dart.call("horizon_player", "setConfiguration", live);
        dart.answer("horizon_player", "executeLicenseRequest", "licence".getBytes());
        loadAndPlay(manifest, load(manifest));
        loadAndPlay(manifest, load(manifest));
        int requestsBeforeRenewal = licenceRequests();
        // An offline licence of the device lasts an hour, so it is renewed from the start here.
        live.put("renewLicenseBeforeExpiration", 3600.0);
        dart.call("horizon_player", "setConfiguration", live);
        dart.answer("horizon_player", "executeLicenseRequest", "renewed".getBytes());
        loadAndPlay(manifest, load(manifest));
        int requestsAfterRenewal = licenceRequests();

        String stored = (String) RuntimeEnvironment.getApplication()
                .getSharedPreferences("SETTINGS_PREFERENCES_PERSISTANT_LICENSE", 0).getAll().values().iterator().next();
        dart.call("horizon_player", "setConfiguration", new HashMap<>());
        Map<String, Object> offline = load(manifest);
        offline.put("licenseData", stored);
        boolean playing = loadAndPlay(manifest, offline);

        assertEquals(1, requestsBeforeRenewal);
        assertEquals(2, requestsAfterRenewal);
        assertEquals(2, licenceRequests());
        assertTrue(playing);
    }

    @Test
    public void exitingPictureInPictureIsHeardOnce() {
        dart.listen("horizon_player/pip_state", null);
        dart.listen("horizon_player/pip_closed_state", null);
        dart.answer("horizon_player", "getSegmentUrl", url);
        dart.call("horizon_player", "load", load(url));
        Dart.pass(1000);

        dart.call("horizon_player", "requestPictureInPictureMode", null);
        dart.call("horizon_player", "exitPictureInPicture", null);
        Dart.pass(100);

        assertEquals(List.of("Active", "Inactive"), events("horizon_player/pip_state"));
        assertEquals(List.of("Started", "Closed"), events("horizon_player/pip_closed_state"));
    }

    @Test
    public void theAndroidPlayerViewShowsTheMainPlayerAndIsTheViewThePluginHandsOn() {
        PlayerView view = (PlayerView) engine.getPlatformViewRegistry()
                .createView(RuntimeEnvironment.getApplication(), 1, "AndroidPlayer", null).getView();

        assertSame(plugin.mainPlayerProvider.getPlayer().getPlayerInstance(), view.getPlayer());
        assertSame(view, plugin.getPlayerView());
    }

    private static Map<String, Object> load(String url) {
        Map<String, Object> args = new HashMap<>();
        args.put("url", url);
        args.put("position", 0);
        return args;
    }

    private boolean loadAndPlay(String manifest, Map<String, Object> load) {
        dart.answer("horizon_player", "getSegmentUrl", manifest);
        dart.call("horizon_player", "load", load);
        Dart.pass(1500);
        return plugin.mainPlayerProvider.getPlayer().getPlayerInstance().isPlaying();
    }

    private int licenceRequests() {
        int requests = 0;
        for (Map<String, Object> line : lines) {
            if ("executeLicenseRequest".equals(line.get("method")) && line.containsKey("invoke")) {
                requests++;
            }
        }
        return requests;
    }

    private List<Object> events(String channel) {
        List<Object> values = new ArrayList<>();
        for (Map<String, Object> line : lines) {
            if (channel.equals(line.get("event")) && line.get("value") != null) {
                values.add(line.get("value"));
            }
        }
        return values;
    }

    private String audioLanguage() {
        SimpleExoPlayer player = plugin.mainPlayerProvider.getPlayer().getPlayerInstance();
        ExoTrackSelection audio = player.getCurrentTrackSelections().get(1);
        return audio.getTrackGroup().getFormat(0).language;
    }

    private Object lastEvent(String channel) {
        Object value = null;
        for (Map<String, Object> line : lines) {
            if (channel.equals(line.get("event")) && line.get("value") != null) {
                value = line.get("value");
            }
        }
        return value;
    }

    private List<Double> positions() {
        List<Double> positions = new ArrayList<>();
        for (Map<String, Object> line : lines) {
            if ("horizon_player/position".equals(line.get("event")) && line.get("value") != null) {
                positions.add((Double) line.get("value"));
            }
        }
        return positions;
    }
}
