package app.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import backplane.server.BackplaneServer;

import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.sun.net.httpserver.HttpServer;

import app.backplane.store.BackplaneSettings;
import app.download.api.SegmentRecord;
import app.proxy.LocalProxyServer;
import download.engine.DownloadEngine;

import io.flutter.embedding.engine.FlutterEngine;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kotlin.jvm.internal.Reflection;
import start.Dart;
import start.DeviceHost;

/**
 * The offline flow through the plug-in's channels against the backplane stand-in and a media
 * origin on 127.0.0.1. The backplane sends no licence key, so the SDK's licence check refuses;
 * the tests behind it begin at the step the check guards.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadTest {
    private final List<Map<String, Object>> lines = new CopyOnWriteArrayList<>();
    private BackplaneServer backplane;
    private HttpServer origin;
    private Dart dart;

    @Before
    public void startTheAppWithItsServers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceHost.install(app);
        backplane = DeviceHost.backplane(0);
        origin = DeviceHost.origin(0, new File("start/origin"), true);
        FlutterEngine engine = new FlutterEngine(app);
        dart = new Dart(engine, lines::add);
        engine.getPlugins().add(new OfflinePlugin());
        dart.listen("horizon_offline/assetState", null);
        dart.listen("horizon_offline/listOfAssets", null);
        dart.listen("horizon_offline/engineState", null);
        dart.listen("horizon_offline/error", null);
    }

    @After
    public void stopServers() {
        backplane.stop();
        origin.stop(0);
    }

    @Test
    public void startupRegistersTheDeviceAtTheBackplane() {
        assertEquals(true, startup().get("reply"));

        assertEquals(1, backplane.devices.size());
        JSONObject device = backplane.devices.values().iterator().next();
        assertEquals("user-1", device.optString("user_id"));
        assertTrue(device.optBoolean("authenticated"));
    }

    @Test
    public void downloadsAreParsedAndQueuedAndTheEngineStopsAtTheLicenceCheck() {
        startup();
        queue("a", "b");
        dart.call("horizon_offline", "startDownload", asset("c", "not a url"));
        Dart.pass(500);

        assertEquals(Arrays.asList("inQueue", "inQueue"), states(dart.call("horizon_offline", "getListOfAssets", null).get("reply")));
        assertEquals("inQueue", ((Map<?, ?>) dart.call("horizon_offline", "getAssetState", map("assetId", "a")).get("reply")).get("state"));
        assertTrue(events("horizon_offline/assetState").contains(map("assetId", "a", "state", "waiting")));
        assertTrue(events("horizon_offline/assetState").contains(map("assetId", "c", "state", "timeout")));
        List<Object> engineStates = events("horizon_offline/engineState");
        assertEquals("authFailure", engineStates.get(engineStates.size() - 1));
        assertEquals(6, service().downloadEngine.checkPermissions());
    }

    @Test
    public void behindTheLicenceCheckTheEngineDownloadsTheQueuedAssetsToDisk() throws Exception {
        startup();
        queue("a", "b", "t");

        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (String id : new String[]{"a", "b", "t"}) {
            Set<File> files = download(id);
            assertEquals(8, files.size());
            for (File file : files) {
                assertTrue(new String(Files.readAllBytes(file.toPath())).endsWith("of asset " + id + "\n"));
            }
            // The SDK's completion broadcast reaches the receiver the manifest declares for it,
            // which posts the download's notification with the asset's title.
            for (int i = 0; i < 50 && !id.equals(completedTitle(notifications)); i++) {
                Dart.pass(100);
            }
            assertEquals(id, completedTitle(notifications));
        }
        List<Object> downloaded = Arrays.asList("downloaded", "downloaded", "downloaded");
        // The store's writes and Dart's events follow on the SDK's threads.
        for (int i = 0; i < 100 && !downloaded.equals(states(dart.call("horizon_offline", "getListOfAssets", null).get("reply"))); i++) {
            Dart.pass(100);
        }

        assertEquals(downloaded, states(dart.call("horizon_offline", "getListOfAssets", null).get("reply")));
        assertTrue(events("horizon_offline/assetState").contains(map("assetId", "t", "state", "downloaded")));
    }

    @Test
    public void dartsExpiryValuesReachTheQueuedAsset() {
        startup();
        queue("t");

        // Dart's end window (604800 here) bounds the asset's expiry, once its licence has come.
        long expiry = 0;
        for (int i = 0; i < 100 && expiry != 604800; i++) {
            Dart.pass(100);
            Map<?, ?> asset = (Map<?, ?>) ((List<?>) dart.call("horizon_offline", "getListOfAssets", null).get("reply")).get(0);
            expiry = ((Number) asset.get("effectiveExpiryDate")).longValue();
        }
        assertEquals(604800, expiry);
    }

    @Test
    public void aManifestTheOriginDoesNotHaveIsAnErrorOnTheErrorStream() {
        startup();
        startDownload("x");
        for (int i = 0; i < 100 && events("horizon_offline/error").isEmpty(); i++) {
            Dart.pass(100);
        }

        assertEquals(Arrays.asList(map("typeOfError", "ParsingError", "additionalParam", 2, "metadata", "{\"title\":\"x\"}")),
                events("horizon_offline/error"));
    }

    @Test
    public void clearingTheQueueTakesTheAssetsOutOfItAndKeepsThem() {
        startup();
        queue("a", "b");
        // The deregistration's step before the store's assets are removed.
        service().engine.getQueue2().clearQueue();

        assertEquals(0, service().engine.getQueue2().size());
        assertEquals(1, virtuoso().getAssetManager().findAssetsByGroup("a").size());
    }

    @Test
    public void aRemovedAssetIsDownloadedAgain() {
        startup();
        queue("a");
        String removed = virtuoso().getAssetManager().findAssetsByGroup("a").get(0).getUniqueKey();
        dart.call("horizon_offline", "removeAssetsByIds", map("assetsIds", Arrays.asList("a")));
        waitUntilGone("a");

        queue("a");
        assertEquals(Arrays.asList("inQueue"), states(dart.call("horizon_offline", "getListOfAssets", null).get("reply")));
        assertNotEquals(removed, virtuoso().getAssetManager().findAssetsByGroup("a").get(0).getUniqueKey());
    }

    @Test
    public void downloadedAssetsAreRemovedWithTheirFilesAndRows() throws Exception {
        startup();
        queue("a", "b");
        Set<File> files = download("a");
        files.addAll(download("b"));

        // Playing needs the licence the backplane never sent: the SDK refuses the playback URL.
        assertTrue(dart.call("horizon_offline", "startPlayback", map("assetId", "a")).containsKey("error"));
        assertEquals(null, dart.call("horizon_offline", "stopPlayback", map("assetId", "a")).get("reply"));

        dart.call("horizon_offline", "removeAssetsByIds", map("assetsIds", Arrays.asList("a")));
        waitUntilGone("a");
        Dart.pass(300);
        assertTrue(events("horizon_offline/assetState").contains(map("assetId", "a", "state", "default")));
        // deleteFromThisDevice answers true; it clears the store once the licence check lets it through.
        assertEquals(true, dart.call("horizon_offline", "deleteFromThisDevice", null).get("reply"));
        virtuoso().getAssetManager().reload();
        waitUntilGone("b");

        for (File file : files) {
            for (int i = 0; i < 50 && file.exists(); i++) {
                Dart.pass(100);
            }
            assertFalse(file.getPath(), file.exists());
        }
        assertEquals(Arrays.asList(), states(dart.call("horizon_offline", "getListOfAssets", null).get("reply")));
    }

    @Test
    public void behindThePlaybackChecksTheLocalProxyServesTheStoredManifestAndItsSegments() throws Exception {
        startup();
        queue("a", "t");
        for (String id : new String[]{"a", "t"}) {
            Set<File> files = download(id);
            VirtuosoSegmentedFile file = (VirtuosoSegmentedFile) virtuoso().getAssetManager().findAssetsByGroup(id).get(0);
            String proxy = VirtuosoContentBox.getSdkId();
            // getUrl()'s step behind its permission check: the URL that startPlayback hands Dart.
            String playbackUrl = file.resolveTemplatedUrl(proxy);
            assertTrue(playbackUrl, proxy.startsWith("http://127.0.0.1:") && playbackUrl.startsWith(proxy) && playbackUrl.endsWith("/playlist.mpd"));
            // The proxy takes the asset from the manifest path's grandparent folder.
            assertEquals(file.getUniqueKey(), new File(URI.create(playbackUrl).getPath()).getParentFile().getParentFile().getName());
            // The proxy's manifest request runs the same check, which refuses.
            try (Response refused = get(playbackUrl)) {
                assertEquals(403, refused.code());
            }

            // Behind it, the manifest request makes the asset the proxy's current file; the stored
            // manifest and the segments it names are then served from disk.
            LocalProxyServer.currentFile = file;
            String host = proxy.substring(0, proxy.length() - 1);
            File stored = new File(file.getManifestUrl() + "generated_manifest");
            String manifest = get(host + stored.getPath()).body().string();
            assertEquals(new String(Files.readAllBytes(stored.toPath())), manifest);
            // A SegmentList names each segment's file; a SegmentTemplate names its segments by the
            // representation's folder and the template, which the files on disk carry with their index.
            Map<File, File> named = new HashMap<>();
            for (Matcher path = Pattern.compile("\\{\\{REPLACE_WITH_LOCALHOST_PATH}}(/[^\"<]*[^/\"<])[\"<]").matcher(manifest); path.find(); ) {
                named.put(new File(path.group(1)), new File(path.group(1)));
            }
            for (Matcher representation = Pattern.compile("<Representation id=\"(\\w+)\"[^>]*>\\s*<BaseURL>([^<]*)</BaseURL>\\s*"
                    + "<SegmentTemplate[^>]* initialization=\"([^\"]*)\" media=\"([^\"]*)\"").matcher(manifest); representation.find(); ) {
                String folder = file.getManifestUrl() + representation.group(2);
                for (String name : Arrays.asList(representation.group(3), representation.group(4).replace("$Number$", "1"),
                        representation.group(4).replace("$Number$", "2"), representation.group(4).replace("$Number$", "3"))) {
                    File segment = new File(folder + name.replace("$RepresentationID$", representation.group(1)));
                    File[] onDisk = segment.getParentFile().listFiles((dir, found) -> found.matches("\\d+-" + Pattern.quote(segment.getName())));
                    named.put(segment, onDisk.length == 1 ? onDisk[0] : segment);
                }
            }
            assertEquals(files, new LinkedHashSet<>(named.values()));
            for (Map.Entry<File, File> segment : named.entrySet()) {
                assertArrayEquals(Files.readAllBytes(segment.getValue().toPath()), get(host + segment.getKey().getPath()).body().bytes());
            }
            LocalProxyServer.currentFile = null;
        }
    }

    @Test
    public void theLocalProxyServesOnlyFilesInsideTheDownloadFolders() throws Exception {
        startup();
        queue("a");
        File notes = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
        Files.write(notes.toPath(), "the app's own file".getBytes());
        String proxy = VirtuosoContentBox.getSdkId();
        // As in the case above: behind the manifest request the asset is the proxy's current file.
        LocalProxyServer.currentFile = (VirtuosoSegmentedFile) virtuoso().getAssetManager().findAssetsByGroup("a").get(0);
        try (Response response = get(proxy.substring(0, proxy.length() - 1) + notes.getPath())) {
            assertEquals(404, response.code());
        } finally {
            LocalProxyServer.currentFile = null;
        }
    }

    private static String completedTitle(NotificationManager notifications) {
        Notification notification = shadowOf(notifications).getNotification(11);
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static Response get(String url) throws IOException {
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
    }

    private void waitUntilGone(String id) {
        for (int i = 0; i < 50 && !virtuoso().getAssetManager().findAssetsByGroup(id).isEmpty(); i++) {
            Dart.pass(100);
        }
        assertTrue(virtuoso().getAssetManager().findAssetsByGroup(id).isEmpty());
    }

    private Map<String, Object> startup() {
        return dart.call("horizon_offline", "startup", map("backplaneUrl", backplane.url(), "appKey", "app-key",
                "appSignature", "app-secret", "userId", "user-1"));
    }

    /** Starts the downloads and waits until the assets are parsed and queued. */
    private void queue(String... ids) {
        for (String id : ids) {
            startDownload(id);
        }
        for (int i = 0; i < 200 && service().engine.getQueue2().getIdentifiers().size() < ids.length; i++) {
            Dart.pass(100);
        }
    }

    /**
     * Starts the download of the origin's asset (Dart answers its licence request) from behind the
     * licence check: once the SDK's clock has synced, the check marks the registration invalid, and
     * a start then only validates it, which the app's RegisterObserver does not end on. A valid
     * licence keeps the device registered, and the app adds the asset at once.
     */
    private void startDownload(String id) {
        BackplaneSettings settings = (BackplaneSettings) virtuoso().getBackplane().getSettings();
        settings.toSettings();
        // A device sync still under way would store the backplane's answer (no licence) over the staged status.
        for (int i = 0; i < 50 && sent("BACKPLANE_SYNC_COMPLETE") < sent("BACKPLANE_SYNC_DEVICE"); i++) {
            Dart.pass(100);
        }
        settings.copy().reset();
        dart.answer("horizon_offline", "executeLicenseRequest", "licence".getBytes());
        dart.call("horizon_offline", "startDownload", asset(id, "http://127.0.0.1:" + origin.getAddress().getPort() + "/" + id + "/manifest.mpd"));
    }

    /**
     * The engine's download of a queued asset from behind the licence check. The check runs before
     * the download thread starts (requestDownload), before its download (runDownload) and before
     * each segment (downloadFragment4), so each segment that the engine's segment list hands out is
     * taken from behind the last: downloadFragment4's steps past its check (the segment's path, its
     * fetch, its completion through the engine's update queue). The asset then completes through
     * the engine's add-asset task with the thread's result, as the thread's run ends.
     */
    private Set<File> download(String id) throws Exception {
        Set<File> files = new LinkedHashSet<>();
        DownloadEngine engine = service().downloadEngine;
        IEngVSegmentedFile file = (IEngVSegmentedFile) virtuoso().getAssetManager().findAssetsByGroup(id).get(0);
        // What requestDownload sets up once its check lets it through.
        engine.config2.observerHolder = new DownloadEngine.DownloadConfig(engine.getAllowedUsage(engine.config2.context, engine.config2.assetId));
        engine.config2.speedEstimate = engine.storageMonitor.getProgress(engine);
        engine.config2.allowedCell = engine.storageMonitor.getSpeed(engine);
        engine.config2.retryCount = engine.storageMonitor.getActiveCount();
        DownloadEngine.DownloadThread thread = new DownloadEngine.DownloadThread(file, engine, engine.config2);
        // The thread's update once the backplane's permission (asked at the parse) stands.
        thread.sendUpdate(1, file);
        file.refreshSegments();
        for (SegmentRecord segment; (segment = file.createSegmentList(RuntimeEnvironment.getApplication())) != null; ) {
            if (TextUtils.isEmpty(segment.getUrl())) {
                segment.reset();
            }
            segment.setBitrate(2);
            assertEquals(0, thread.downloadFragment3(segment, file, ConnectivityManager.TYPE_WIFI, new AtomicBoolean()));
            files.add(new File(segment.getUrl()));
            segment.flush();
            DownloadEngine.postSegmentComplete(engine, file, segment, thread);
            file.setSegmentCount(segment.getBandwidth());
        }
        DownloadEngine.postAddAsset(engine, file, 0, thread);
        return files;
    }

    private static VirtuosoService service() {
        return DeviceHost.running(VirtuosoService.class);
    }

    private static Virtuoso virtuoso() {
        return (Virtuoso) GlobalContext.INSTANCE.get().getScopeRegistry().getRootScope().get(Reflection.getOrCreateKotlinClass(Virtuoso.class), null, null);
    }

    private static Map<String, Object> asset(String id, String url) {
        return map("assetId", id, "manifestUrl", url, "token", "", "drmContentId", "", "metadata", "{\"title\":\"" + id + "\"}",
                "expireAfterDownload", 86400, "expireAfterPlay", 3600, "endWindowInSeconds", 604800);
    }

    /** The broadcasts of this action that the SDK's service has been sent. */
    private static int sent(String action) {
        int count = 0;
        List<Intent> intents = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // A synchronized list that the SDK's threads add to while it is read.
        synchronized (intents) {
            for (Intent intent : intents) {
                if (intent.getAction().endsWith(action) && intent.getComponent() != null
                        && intent.getComponent().getClassName().equals(VirtuosoService.ServiceMessageReceiver.class.getName())) {
                    count++;
                }
            }
        }
        return count;
    }

    private List<Object> events(String channel) {
        List<Object> values = new ArrayList<>();
        for (Map<String, Object> line : lines) {
            if (channel.equals(line.get("event"))) {
                values.add(line.get("value"));
            }
        }
        return values;
    }

    private static List<Object> states(Object list) {
        List<Object> states = new ArrayList<>();
        for (Object asset : (List<?>) list) {
            states.add(((Map<?, ?>) asset).get("assetState"));
        }
        return states;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
