/*
 * Connects a Flutter app to the Virtuoso download client. On attach it registers one method
 * channel and six event channels, sends each method call to a handler, and starts or stops the
 * client as the app's lifecycle moves on. Dependencies either come from the Koin root scope or are
 * built from other lazy fields, so the first getValue on one lazy can create a chain of others;
 * each object then lives once per plugin. start() and an authenticated resume() start the client,
 * register three observers and notify five lifecycle handlers; stop() removes the observers and
 * then runs a shutdown check.
 */
package app.offline.engine;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import app.offline.ProcessUtils;
import app.offline.download.DownloadSettings;
import app.offline.callhandlers.AssetListStreamHandler;
import app.offline.callhandlers.CleanUpCallHandler;
import app.offline.callhandlers.CurrentMobileDownloadingCallHandler;
import app.offline.callhandlers.DeleteFromAllDevicesCallHandler;
import app.offline.callhandlers.DeviceNameCallHandler;
import app.offline.callhandlers.DiagnosticStreamHandler;
import app.offline.callhandlers.DownloadStartCallHandler;
import app.offline.callhandlers.EngineStateStreamHandler;
import app.offline.callhandlers.ErrorStreamHandler;
import app.offline.callhandlers.PlaybackStopLogger;
import app.offline.callhandlers.RenewLicenseCallHandler;
import app.offline.callhandlers.SpaceStreamHandler;
import app.offline.callhandlers.StartPlaybackCallHandler;
import app.offline.callhandlers.StartUpCallHandler;
import app.offline.callhandlers.ValidateLicenseCallHandler;
import app.offline.debug.handlers.AssetLicenseStatesHandler;
import app.offline.debug.handlers.LicenseRemovalHandler;
import app.offline.debug.handlers.BriridorStatesHandler;
import app.offline.debug.handlers.ShowLastDownloadedNotificationHandler;
import download.control.DownloadEngine;
import app.engine.state.AssetRemoveCallHandler;
import app.engine.state.AssetStateStreamHandler;
import app.engine.state.GetAssetStateCallHandler;
import app.engine.state.GetListOfShortAssetsCallHandler;
import app.engine.state.MarkAssetAsNotAvailableCallHandler;
import app.engine.state.UpdateAssetInfoCallHandler;
import app.notification.NotificationStringCallHandler;
import app.settings.SettingsStore;
import com.briridor.virtuososdk.client.Virtuoso;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.Dispatchers;
import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;

import java.util.List;
import java.util.Objects;

public final class OfflinePlugin implements AssetEngine, KoinComponent {
    /**
     * Set in the constructor body; the lazy factories read it through getContext only when they
     * first run, which is after construction.
     */
    public final Context applicationContext;
    /**
     * Field initializers run before the constructor body and call getKoin() for the root scope
     * here, so the global Koin context must already be started when an OfflinePlugin is created.
     */
    public final Lazy settings = LazyKt.lazy(new DownloadSettingsLazy(getKoin().getScopeRegistry().getRootScope(), null, null));
    /**
     * Resolved from Koin as a SettingsStore and passed to the startup, download-start and cleanup
     * call handlers.
     */
    public final Lazy briridorAuth = LazyKt.lazy(new SettingsStoreLazy(getKoin().getScopeRegistry().getRootScope(), null, null));
    /**
     * The Koin-provided DownloadEngine. It is also one of the five lifecycle handlers, receives
     * onAppPaused in stop(), and is the target of the resumeEngine and pauseEngine method calls.
     */
    public final Lazy backplaneRepository = LazyKt.lazy(new DownloadEngineLazy(getKoin().getScopeRegistry().getRootScope(), null, null));
    /**
     * One AssetIdHolder from Koin, shared by the asset list handler, the removal observer, the
     * shutdown checker and several call handlers.
     */
    public final Lazy assetManager = LazyKt.lazy(new AssetIdHolderLazy(getKoin().getScopeRegistry().getRootScope(), null, null));
    /**
     * Built here and not by Koin; the first access also resolves the virtuoso and settings lazies.
     * It takes the default dispatcher first and the main dispatcher second.
     */
    public final Lazy assetStateHandler = LazyKt.lazy(new Function0<AssetStateStreamHandler>() {
        @Override
        public AssetStateStreamHandler invoke() {
            return new AssetStateStreamHandler(getVirtuosoOf(OfflinePlugin.this), getSettingsOf(OfflinePlugin.this), Dispatchers.getDefault(), Dispatchers.getMain());
        }
    });
    /**
     * Almost every handler and observer receives this client, so the first of them to be created
     * triggers its Koin lookup.
     */
    public final Lazy virtuoso = LazyKt.lazy(new VirtuosoLazy(getKoin().getScopeRegistry().getRootScope(), null, null));
    /**
     * A fixed list of five in this order; reading it forces all five lazies, and resumeVirtuoso
     * calls onEngineReady in this same order.
     */
    public final Lazy handlers = LazyKt.lazy(new Function0<List<EngineLifecycle>>() {
        @Override
        public List<EngineLifecycle> invoke() {
            return kotlin.collections.CollectionsKt.listOf(new EngineLifecycle[]{getAssetStateHandlerOf(OfflinePlugin.this), getBackplaneRepositoryOf(OfflinePlugin.this), getAssetListHandlerOf(OfflinePlugin.this), getSpaceHandlerOf(OfflinePlugin.this), getEngineStateHandlerOf(OfflinePlugin.this)});
        }
    });

    /**
     * Null until onAttachedToEngine. handleIntent checks for null, and getMethodChannelOf hands on
     * whatever the field holds at that moment.
     */
    public MethodChannel methodChannel;
    /**
     * The six event channels are assigned in onAttachedToEngine, and their stream handlers are
     * cleared in onDetachedFromEngine.
     */
    public EventChannel assetStateChannel;
    public EventChannel engineStateChannel;
    public EventChannel errorChannel;
    public EventChannel diagnosticChannel;
    public EventChannel listOfAssetsChannel;
    public EventChannel spaceChannel;
    /**
     * Registered as a client observer in resumeVirtuoso. Creating it also resolves the error
     * handler, and it is given the IO dispatcher.
     */
    public final Lazy pauseHandler = LazyKt.lazy(new Function0<StorageLimitObserver>() {
        @Override
        public StorageLimitObserver invoke() {
            return new StorageLimitObserver(getVirtuosoOf(OfflinePlugin.this), getErrorHandlerOf(OfflinePlugin.this), getSettingsOf(OfflinePlugin.this), Dispatchers.getIO());
        }
    });
    /**
     * The third client observer; it wraps the shared AssetIdHolder and is added and removed
     * together with the other two.
     */
    public final Lazy spaceTracker = LazyKt.lazy(new Function0<AssetRemovalObserver>() {
        @Override
        public AssetRemovalObserver invoke() {
            return new AssetRemovalObserver(getAssetManager(OfflinePlugin.this));
        }
    });
    /**
     * The INSTANCE factory is shared, but each plugin has its own Lazy, so each plugin gets
     * exactly one LoggerObserver.
     */
    public final Lazy proxyHandler = LazyKt.lazy(LoggerObserverLazy.INSTANCE);
    /**
     * Backs the diagnostic event channel. Unlike the other stream handlers it needs both the
     * client and the DownloadEngine.
     */
    public final Lazy assetDownloadHandler = LazyKt.lazy(new Function0<DiagnosticStreamHandler>() {
        @Override
        public DiagnosticStreamHandler invoke() {
            return new DiagnosticStreamHandler(
                    getVirtuosoOf(OfflinePlugin.this),
                    getBackplaneRepositoryOf(OfflinePlugin.this),
                    getSettingsOf(OfflinePlugin.this),
                    Dispatchers.getDefault(),
                    Dispatchers.getMain());
        }
    });

    /**
     * Needs no client, only the DownloadEngine and settings, and it gets the main dispatcher
     * alone.
     */
    public final Lazy engineStateHandler = LazyKt.lazy(new Function0<EngineStateStreamHandler>() {
        @Override
        public EngineStateStreamHandler invoke() {
            return new EngineStateStreamHandler(getBackplaneRepositoryOf(OfflinePlugin.this), getSettingsOf(OfflinePlugin.this), Dispatchers.getMain());
        }
    });
    /**
     * From Koin. The same instance also reaches StartUpCallHandler, DownloadStartCallHandler and
     * StorageLimitObserver, so all of them share the object installed on the error channel.
     */
    public final Lazy errorHandler = LazyKt.lazy(new ErrorStreamHandlerLazy(getKoin().getScopeRegistry().getRootScope(), null, null));
    /**
     * Takes the main dispatcher before the default one, the reverse of assetStateHandler. Follow
     * each constructor's own argument order rather than copying a neighbouring factory.
     */
    public final Lazy spaceHandler = LazyKt.lazy(new Function0<SpaceStreamHandler>() {
        @Override
        public SpaceStreamHandler invoke() {
            return new SpaceStreamHandler(getVirtuosoOf(OfflinePlugin.this), getSettingsOf(OfflinePlugin.this), Dispatchers.getMain(), Dispatchers.getDefault());
        }
    });
    /**
     * A single instance serves the listOfAssets stream, the getListOfAssets method call and the
     * lifecycle handler list.
     */
    public final Lazy assetListHandler = LazyKt.lazy(new Function0<AssetListStreamHandler>() {
        @Override
        public AssetListStreamHandler invoke() {
            return new AssetListStreamHandler(
                    getVirtuosoOf(OfflinePlugin.this),
                    getContext(OfflinePlugin.this),
                    getAssetManager(OfflinePlugin.this),
                    getSettingsOf(OfflinePlugin.this),
                    Dispatchers.getMain(),
                    Dispatchers.getDefault());
        }
    });

    @NonNull
    @Override
    public Koin getKoin() {
        // Uses KoinComponent's default implementation, which returns the global Koin context.
        return KoinComponent.DefaultImpls.getKoin(this);
    }

    public OfflinePlugin(Context context) {
        this.applicationContext = context;
    }

    /**
     * Each getter casts its Lazy's value. The first call runs the factory, and later calls return
     * that same object.
     */
    public final LoggerObserver getProxyHandler() {
        return (LoggerObserver) this.proxyHandler.getValue();
    }

    public final SettingsStore getBriridorAuth() {
        return (SettingsStore) this.briridorAuth.getValue();
    }

    public final List<EngineLifecycle> getHandlers() {
        return (List<EngineLifecycle>) this.handlers.getValue();
    }

    public final SpaceStreamHandler getSpaceHandler() {
        return (SpaceStreamHandler) this.spaceHandler.getValue();
    }

    public final StorageLimitObserver getPauseHandler() {
        return (StorageLimitObserver) this.pauseHandler.getValue();
    }

    public final Virtuoso getVirtuoso() {
        return (Virtuoso) this.virtuoso.getValue();
    }

    public final void handleNotificationIntent(@NonNull Intent intent) {
        // The default 0 is also what an intent without this extra yields.
        int notificationId = intent.getIntExtra("EXTRA_NOTIFICATION_ID", 0);
        // IDs 0 and 10 are left alone. Any other ID, for example 7, is cancelled through
        // NotificationManagerCompat.
        if (notificationId != 0 && notificationId != 10) {
            NotificationManagerCompat manager = NotificationManagerCompat.from(applicationContext);
            manager.cancel(notificationId);
        }
    }

    /**
     * Runs on every start() and on every authenticated resume(). The observers go to addObserver and each
     * handler's onEngineReady runs again every time, so handlers must cope with repeated calls.
     */
    public final void resumeVirtuoso() {
        String message = "resumeVirtuoso: " + AssetUtils.isVirtuosoAuthenticated(getVirtuoso()) + " " + getVirtuoso().getBackplane().getDeviceCount();
        // The client is started before the observers are attached to it.
        getVirtuoso().start();
        // These are the same three instances that stop() passes to removeObserver, because each lazy yields
        // exactly one object per plugin.
        getVirtuoso().addObserver(getProxyHandler());
        getVirtuoso().addObserver(getPauseHandler());
        getVirtuoso().addObserver(getSpaceTracker());

        // Each handler receives onEngineReady in list order: asset state, download engine, asset
        // list, space, then engine state.
        for (EngineLifecycle engineLifecycle : getHandlers()) {
            engineLifecycle.onEngineReady();
        }
    }

    public final void resumeVirtuosoIfAuthenticated() {
        String message = "resumeVirtuosoIfAuthenticated: " + AssetUtils.isVirtuosoAuthenticated(getVirtuoso()) + " " + getVirtuoso().getBackplane().getDeviceCount();
        // When the client is not authenticated, nothing is started and no observers are added.
        if (AssetUtils.isVirtuosoAuthenticated(getVirtuoso())) {
            resumeVirtuoso();
        }
    }

    @Override
    public void start() {
        String message = "onEngineAuthenticated: " + ProcessUtils.getThreadInfo();
        resumeVirtuoso();
    }

    @Override
    public void resume() {
        String message = "onActivityResumed: " + ProcessUtils.getThreadInfo();
        resumeVirtuosoIfAuthenticated();
    }

    @Override
    public void stop() {
        final boolean virtuosoAuthenticated = AssetUtils.isVirtuosoAuthenticated(getVirtuoso());
        String message = "onActivityPaused: " + virtuosoAuthenticated;
        // The teardown mirrors resumeVirtuoso: stop the client, then remove the same three
        // observers it added.
        if (AssetUtils.isVirtuosoAuthenticated(getVirtuoso())) {
            getVirtuoso().stop();
            getVirtuoso().removeObserver(getProxyHandler());
            getVirtuoso().removeObserver(getPauseHandler());
            getVirtuoso().removeObserver(getSpaceTracker());
            // Runs after the removeObserver calls. The checker receives methodChannel, which is null if the
            // plugin was never attached.
            pauseVirtuoso();
        }
        // Runs whether or not the client was authenticated.
        getBackplaneRepositoryInstance().onAppPaused();
    }

    @Override
    public void handleIntent(Intent intent) {
        String receivedMessage = "onIntentReceived: " + intent + " " + (methodChannel != null);
        // Before attach there is no channel to forward to, so the intent is dropped, and its
        // notification is not cancelled either.
        if (methodChannel != null) {
            if (Objects.equals(intent.getAction(), "ACTION_OPEN_DOWNLOAD_PAGE")) {
                final String message = "onIntentReceived open download page called for: " + intent;
                // invokeMethod is given no callback, so Dart's reply is not awaited.
                methodChannel.invokeMethod("openDownloadTab", null, null);
            } else if (Objects.equals(intent.getAction(), "ACTION_PLAY_ASSET") && intent.hasExtra("EXTRA_ASSET_ID")) {
                final String assetId = intent.getStringExtra("EXTRA_ASSET_ID");
                final String message = "onIntentReceived action play called for: " + assetId + " with " + intent;
                methodChannel.invokeMethod("playOfflineAsset", assetId, null);
            } else {
                // Any other action returns here and leaves its notification in place.
                return;
            }
            // Reached only after one of the two actions has been forwarded to Dart.
            handleNotificationIntent(intent);
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // Channel names must match the ones the Dart side opens; all of them share the
        // "horizon_offline" prefix.
        methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "horizon_offline");
        // An inner-class instance, so every call it handles uses this plugin's lazy fields.
        methodChannel.setMethodCallHandler(new OfflineMethodCallHandler());

        assetStateChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "horizon_offline/assetState");
        // Each event channel gets its handler from a lazy, so after a detach and a new attach the
        // same handler instances are installed again.
        assetStateChannel.setStreamHandler(getAssetStateHandler());

        engineStateChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "horizon_offline/engineState");
        engineStateChannel.setStreamHandler(getEngineStateHandler());

        errorChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "horizon_offline/error");
        errorChannel.setStreamHandler(getErrorHandler());

        diagnosticChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "horizon_offline/offlineViewingDiagnosticInfo");
        diagnosticChannel.setStreamHandler(getAssetDownloadHandler());

        spaceChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "horizon_offline/space");
        spaceChannel.setStreamHandler(getSpaceHandler());

        listOfAssetsChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "horizon_offline/listOfAssets");
        listOfAssetsChannel.setStreamHandler(getAssetListHandler());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // Only the channel handlers are cleared here. The lazy objects, and any observers
        // registered on the client, stay as they are.
        methodChannel.setMethodCallHandler(null);
        assetStateChannel.setStreamHandler(null);
        listOfAssetsChannel.setStreamHandler(null);
        spaceChannel.setStreamHandler(null);
        engineStateChannel.setStreamHandler(null);
        errorChannel.setStreamHandler(null);
        diagnosticChannel.setStreamHandler(null);
    }

    public final void pauseVirtuoso() {
        // A new ShutdownChecker is built on every call, with the current methodChannel, the shared
        // asset ID holder and settings, and the IO and main dispatchers.
        ShutdownChecker shutdownChecker = new ShutdownChecker(getVirtuoso(), getAssetManagerInstance(), methodChannel, getSettingsInstance(), Dispatchers.getIO(), Dispatchers.getMain());
        shutdownChecker.checkAndShutdownIfEmpty();
    }

    public final AssetIdHolder getAssetManagerInstance() {
        return (AssetIdHolder) this.assetManager.getValue();
    }

    public final AssetRemovalObserver getSpaceTracker() {
        return (AssetRemovalObserver) this.spaceTracker.getValue();
    }

    public final AssetStateStreamHandler getAssetStateHandler() {
        return (AssetStateStreamHandler) this.assetStateHandler.getValue();
    }

    public final DownloadSettings getSettingsInstance() {
        return (DownloadSettings) this.settings.getValue();
    }

    public final DiagnosticStreamHandler getAssetDownloadHandler() {
        return (DiagnosticStreamHandler) this.assetDownloadHandler.getValue();
    }

    public final DownloadEngine getBackplaneRepositoryInstance() {
        return (DownloadEngine) this.backplaneRepository.getValue();
    }

    public final EngineStateStreamHandler getEngineStateHandler() {
        return (EngineStateStreamHandler) this.engineStateHandler.getValue();
    }

    public final ErrorStreamHandler getErrorHandler() {
        return (ErrorStreamHandler) this.errorHandler.getValue();
    }

    public final AssetListStreamHandler getAssetListHandler() {
        return (AssetListStreamHandler) this.assetListHandler.getValue();
    }

    /**
     * These static accessors serve the anonymous factories and OfflineMethodCallHandler. Every one
     * except getContext and getMethodChannelOf goes through a lazy getter, so calling it may
     * create the object.
     */
    public static final Context getContext(OfflinePlugin c) {
        return c.applicationContext;
    }

    public static final AssetIdHolder getAssetManager(OfflinePlugin c) {
        return c.getAssetManagerInstance();
    }

    public static final AssetStateStreamHandler getAssetStateHandlerOf(OfflinePlugin c) {
        return c.getAssetStateHandler();
    }

    public static final MethodChannel getMethodChannelOf(OfflinePlugin c) {
        // Reads the field when called, so the value a handler receives depends on whether attach
        // has already happened.
        return c.methodChannel;
    }

    public static final DownloadSettings getSettingsOf(OfflinePlugin c) {
        return c.getSettingsInstance();
    }

    public static final DownloadEngine getBackplaneRepositoryOf(OfflinePlugin c) {
        return c.getBackplaneRepositoryInstance();
    }

    public static final EngineStateStreamHandler getEngineStateHandlerOf(OfflinePlugin c) {
        return c.getEngineStateHandler();
    }

    public static final ErrorStreamHandler getErrorHandlerOf(OfflinePlugin c) {
        return c.getErrorHandler();
    }

    public static final AssetListStreamHandler getAssetListHandlerOf(OfflinePlugin c) {
        return c.getAssetListHandler();
    }

    public static final SettingsStore getBriridorAuthOf(OfflinePlugin c) {
        return c.getBriridorAuth();
    }

    public static final SpaceStreamHandler getSpaceHandlerOf(OfflinePlugin c) {
        return c.getSpaceHandler();
    }

    public static final Virtuoso getVirtuosoOf(OfflinePlugin c) {
        return c.getVirtuoso();
    }

    /**
     * Non-static, so OfflinePlugin.this gives the owning plugin's lazies and channel.
     */
    public final class OfflineMethodCallHandler implements MethodChannel.MethodCallHandler {

        @Override
        public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
            // The raw arguments go to each handler unchanged; parsing them is up to the handler.
            final Object args = call.arguments;
            String message = "onMethodCall: " + call.method + " args: " + args;
            String method = call.method;

            // A switch on a null String throws NullPointerException, so a null method name has to
            // be answered before the switch.
            if (method == null) {
                result.notImplemented();
                return;
            }

            // There are two reply styles. Some cases hand result to a new handler that replies
            // later; others call success(null) at once and then start work that has no way to
            // reply.
            switch (method) {
                case "startup":
                    // StartUpCallHandler owns result and must answer it, on whatever path it
                    // takes.
                    new StartUpCallHandler(getVirtuosoOf(OfflinePlugin.this), getBriridorAuthOf(OfflinePlugin.this), getErrorHandlerOf(OfflinePlugin.this), result, getSettingsOf(OfflinePlugin.this), Dispatchers.getMain(), Dispatchers.getIO()).onStartUpCalled(args);
                    return;
                case "getListOfAssets":
                    // Uses the shared list handler rather than a new one, so the method call and
                    // the listOfAssets stream see the same state.
                    getAssetListHandlerOf(OfflinePlugin.this).onListRequested(result);
                    return;
                case "getListOfShortAssets":
                    new GetListOfShortAssetsCallHandler(getVirtuosoOf(OfflinePlugin.this), result, getSettingsOf(OfflinePlugin.this), Dispatchers.getDefault(), Dispatchers.getMain()).onGetListOfAssetsCalled();
                    return;
                case "startDownload":
                    // Dart's call completes before the download starts; DownloadStartCallHandler
                    // never receives result, so its failures cannot reach this reply.
                    result.success(null);
                    new DownloadStartCallHandler(getContext(OfflinePlugin.this), getMethodChannelOf(OfflinePlugin.this), getVirtuosoOf(OfflinePlugin.this), getBriridorAuthOf(OfflinePlugin.this), getAssetStateHandlerOf(OfflinePlugin.this), getErrorHandlerOf(OfflinePlugin.this), getAssetManager(OfflinePlugin.this), getAssetListHandlerOf(OfflinePlugin.this), getSettingsOf(OfflinePlugin.this), Dispatchers.getIO()).handleStartCall(args);
                    return;
                case "getAssetState":
                    new GetAssetStateCallHandler(getVirtuosoOf(OfflinePlugin.this), getAssetManager(OfflinePlugin.this), result, getSettingsOf(OfflinePlugin.this), Dispatchers.getMain(), Dispatchers.getDefault()).onCalled(args);
                    return;
                case "getAssetLicenseStates":
                    new AssetLicenseStatesHandler(getVirtuosoOf(OfflinePlugin.this), getContext(OfflinePlugin.this), result, getMethodChannelOf(OfflinePlugin.this), getSettingsOf(OfflinePlugin.this), Dispatchers.getDefault(), Dispatchers.getMain()).handleCall();
                    return;
                case "getBriridorStates":
                    new BriridorStatesHandler(getVirtuosoOf(OfflinePlugin.this), result, getSettingsOf(OfflinePlugin.this), Dispatchers.getDefault(), Dispatchers.getMain()).handleCall();
                    return;
                case "currentMobileDownloading":
                    new CurrentMobileDownloadingCallHandler(getVirtuosoOf(OfflinePlugin.this), result, getSettingsOf(OfflinePlugin.this), Dispatchers.getDefault(), Dispatchers.getMain()).onCalled(args);
                    return;
                case "notificationStrings":
                    // Answered at once, and the strings are then handled on the default
                    // dispatcher.
                    result.success(null);
                    new NotificationStringCallHandler(getContext(OfflinePlugin.this), getSettingsOf(OfflinePlugin.this), Dispatchers.getDefault()).invoke(args);
                    return;
                case "deleteFromThisDevice":
                    new DeleteFromAllDevicesCallHandler(getVirtuosoOf(OfflinePlugin.this), getAssetManager(OfflinePlugin.this), result, getSettingsOf(OfflinePlugin.this), Dispatchers.getIO(), Dispatchers.getMain()).onCallDeleteAll();
                    return;
                case "deleteFromAllDevices":
                    // A new handler is built per call and replies through result once the removal
                    // work on the IO dispatcher is done.
                    new DeleteFromAllDevicesCallHandler(getVirtuosoOf(OfflinePlugin.this), getAssetManager(OfflinePlugin.this), result, getSettingsOf(OfflinePlugin.this), Dispatchers.getIO(), Dispatchers.getMain()).onCallDeleteFromAllDevice();
                    return;
                case "markAssetAsNotAvailable":
                    result.success(null);
                    new MarkAssetAsNotAvailableCallHandler(getVirtuosoOf(OfflinePlugin.this), getSettingsOf(OfflinePlugin.this), Dispatchers.getDefault()).onMarkAssetAsNotAvailableCalled(args);
                    return;
                case "removeOfflineLicenses":
                    result.success(null);
                    new LicenseRemovalHandler(getContext(OfflinePlugin.this), getMethodChannelOf(OfflinePlugin.this), getSettingsOf(OfflinePlugin.this), Dispatchers.getDefault()).handleCall();
                    return;
                case "validateLicense":
                    new ValidateLicenseCallHandler(getVirtuosoOf(OfflinePlugin.this), getContext(OfflinePlugin.this), result, getMethodChannelOf(OfflinePlugin.this), getSettingsOf(OfflinePlugin.this), Dispatchers.getMain(), Dispatchers.getIO()).onValidateLicenseCalled(args);
                    return;
                case "renewLicense":
                    new RenewLicenseCallHandler(getVirtuosoOf(OfflinePlugin.this), result, getMethodChannelOf(OfflinePlugin.this), getContext(OfflinePlugin.this), getSettingsOf(OfflinePlugin.this), Dispatchers.getMain(), Dispatchers.getDefault()).onRenewLicenseCalled(args);
                    return;
                case "startPlayback":
                    new StartPlaybackCallHandler(getVirtuosoOf(OfflinePlugin.this), getContext(OfflinePlugin.this), result, getSettingsOf(OfflinePlugin.this), Dispatchers.getMain(), Dispatchers.getDefault()).onStartPlaybackCalled(args);
                    return;
                case "stopPlayback":
                    result.success(null);
                    // Only logs the stop; the client is not touched here.
                    new PlaybackStopLogger().logPlaybackStop(args);
                    return;
                case "updateAssetInfo":
                    result.success(null);
                    new UpdateAssetInfoCallHandler(getVirtuosoOf(OfflinePlugin.this), getSettingsOf(OfflinePlugin.this), Dispatchers.getDefault()).onUpdateAssetInfoCalled(args);
                    return;
                case "deviceName":
                    new DeviceNameCallHandler(getContext(OfflinePlugin.this), result, getSettingsOf(OfflinePlugin.this), Dispatchers.getIO(), Dispatchers.getMain()).onDeviceNameCalled();
                    return;
                case "cleanup":
                    new CleanUpCallHandler(getVirtuosoOf(OfflinePlugin.this), getBriridorAuthOf(OfflinePlugin.this), getSettingsOf(OfflinePlugin.this), result, Dispatchers.getDefault(), Dispatchers.getMain()).onCleanUpCalled();
                    return;
                case "resumeEngine":
                    result.success(null);
                    // Goes straight to the shared DownloadEngine after replying, with no handler
                    // object in between.
                    getBackplaneRepositoryOf(OfflinePlugin.this).resumeEngine();
                    return;
                case "pauseEngine":
                    result.success(null);
                    getBackplaneRepositoryOf(OfflinePlugin.this).pauseEngine();
                    return;
                case "removeAssetsByIds":
                    result.success(null);
                    // Answered at once; the removal is based on the IDs in args and runs on the
                    // default dispatcher.
                    new AssetRemoveCallHandler(getAssetManager(OfflinePlugin.this), getVirtuosoOf(OfflinePlugin.this), getSettingsOf(OfflinePlugin.this), Dispatchers.getDefault()).removeAssetByArgs(args);
                    return;
                case "showLastDownloadedNotification":
                    result.success(null);
                    new ShowLastDownloadedNotificationHandler(getVirtuosoOf(OfflinePlugin.this), getContext(OfflinePlugin.this), getSettingsOf(OfflinePlugin.this), Dispatchers.getDefault()).showLastDownloaded();
                    return;
                default:
                    // Dart sees notImplemented as a MissingPluginException for any method name not
                    // listed above.
                    result.notImplemented();
            }
        }
    }
}
