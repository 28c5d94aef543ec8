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
    private String url;
    private FlutterEngine engine;
    private PlayerPlugin plugin;
    private Dart dart;
    private final List<Map<String, Object>> lines = new CopyOnWriteArrayList<>();

    @Before
    public void serveManifestAndAttachPlugin() throws IOException {
        byte[] manifest;
        try (InputStream in = getClass().getResourceAsStream("/dash/two_languages.mpd")) {
            manifest = in.readAllBytes();
        }
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/vod/manifest.mpd", exchange -> {
            exchange.sendResponseHeaders(200, manifest.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(manifest);
            }
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/vod/manifest.mpd";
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
