package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.work.WorkManagerInitializer;

import backplane.server.BackplaneServer;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.service.VirtuosoClientHTTPService;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.melvato.horizonx.R;
import org.koin.core.context.GlobalContext;
import org.koin.core.module.Module;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import timber.log.Timber;

/**
 * The device's part that Robolectric leaves out, for the runner and the tests: the app's services
 * are created when first bound or started and keep running (bind hands out the service's own
 * binder, a start runs onStartCommand), external storage is mounted and has room, the device is
 * on Wi-Fi and has a browser for web links. It also starts the local servers a run names: the
 * backplane stand-in and media origins serving a folder, on 127.0.0.1.
 */
public final class DeviceHost {
    private static Application app;
    private static final Map<String, Service> running = new HashMap<>();

    private DeviceHost() {
    }

    public static void install(Application application) {
        // A new app process: the last one's services end, and the SDK starts over with this app.
        for (Service service : running.values()) {
            service.onDestroy();
        }
        running.clear();
        app = application;
        CommonUtil.setAppContext(app);
        CommonUtil.diComponent = null;
        CommonUtil.diModule = null;
        CommonUtil.sdkSettings = null;
        CommonUtil.sdkPackage = null;
        CommonUtil.socketFactory = null;
        CommonUtil.trustManager = null;
        CommonUtil.StoragePaths.cachedRootPath = null;
        VirtuosoContentBox.sdkInstance = null;
        VirtuosoContentBox.authorityReady = false;
        VirtuosoContentBox.context = null;
        VirtuosoContentBox.serviceStarted = false;
        VirtuosoContentBox.engineStatus = -1;
        Robolectric.setupContentProvider(WorkManagerInitializer.class);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A device on Wi-Fi with 16 GB free.
        ShadowStatFs.registerStats("/", 4 * 1024 * 1024, 4 * 1024 * 1024, 4 * 1024 * 1024);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The browser, an outside activity that takes http(s) links.
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        if (Boolean.getBoolean("start.log")) {
            ShadowLog.stream = System.err;
            Timber.plant(new Timber.DebugTree());
            app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        }
        // Robolectric hands a bind the binder registered for its exact intent: these are the
        // intents the app binds its own services with.
        bindable(new Intent(Common.BIND_ACTION).setClassName(app, VirtuosoService.class.getName()));
        bindable(new Intent("virtuoso.intent.action.START_VIRTUOSO_CLIENT_HTTP_SERVICE").setClassName(app, VirtuosoClientHTTPService.class.getName()));
    }

    private static void bindable(Intent intent) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), new ServiceBinder(intent.getComponent()));
    }

    /** Runs onStartCommand for each service started since the last call; called as time passes. */
    static void deliverStarts() {
        if (app == null || app != RuntimeEnvironment.getApplication()) {
            return;
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Service service = service(intent.getComponent(), intent);
            if (service != null) {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** The running instance of one of the app's services, or null. */
    public static <T extends Service> T running(Class<T> service) {
        return service.cast(running.get(service.getName()));
    }

    private static synchronized Service service(ComponentName name, Intent intent) {
        if (name == null) {
            return null;
        }
        Service service = running.get(name.getClassName());
        if (service == null) {
            try {
                ServiceController<? extends Service> controller = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent);
                service = controller.get();
                running.put(name.getClassName(), service);
                controller.create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return service;
    }

    /** The binder that a bind is handed: the running service's own, the service created on first use. */
    private static final class ServiceBinder extends Binder {
        private final ComponentName name;
        private IBinder bound;

        ServiceBinder(ComponentName name) {
            this.name = name;
        }

        private synchronized IBinder bound() {
            if (bound == null) {
                bound = service(name, new Intent().setComponent(name)).onBind(new Intent().setComponent(name));
            }
            return bound;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return bound() == null ? null : bound().queryLocalInterface(descriptor);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return bound() != null && bound().transact(code, data, reply, flags);
        }
    }

    /** The backplane stand-in, on the given port of 127.0.0.1 (0: any). */
    public static BackplaneServer backplane(int port) throws IOException {
        return new BackplaneServer(port);
    }

    /** A media origin serving the files of a folder, on the given port of 127.0.0.1 (0: any). */
    public static HttpServer origin(int port, File folder) throws IOException {
        return origin(port, folder, false);
    }

    /**
     * With afterClockSync, a manifest (.mpd) is answered once the SDK's clock has synced with the
     * backplane (waiting up to 20 s). The SDK asks the backplane's permission for a parsed download
     * only on a synced clock, which it has a few seconds after start-up; so downloads started at
     * start-up are parsed behind it, as on a device where they start later.
     */
    public static HttpServer origin(int port, File folder, boolean afterClockSync) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            for (int i = 0; afterClockSync && exchange.getRequestURI().getPath().endsWith(".mpd") && i < 200
                    && !CommonUtil.getDiModule().getPlaybackTimer().isRunning(); i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            File file = new File(folder, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            if (head) {
                exchange.getResponseHeaders().add("Content-Length", String.valueOf(body.length));
            }
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, head ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
