/*
 * Hosts the Flutter UI and connects it to native services resolved from Koin. Construction sets up
 * lazy Koin lookups and a volume delegate. configureFlutterEngine() wires the player, the
 * messenger handlers and the cast plugin into the engine and fills activeCallbacks, and
 * cleanUpFlutterEngine() reverses that wiring. Volume key presses go through VolumeController2 and
 * setVolumeLevel(), whose delegate fans the level out to activeCallbacks. Launch and new intents
 * become deep links or offline requests, activity results feed the secure storage plugin, and a
 * broadcast opens PIPActivity.
 */
package com.melvato.horizonx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;

import app.device.DeviceTypeKt;
import app.offline.OfflinePlugin;
import horizon.analytics.conviva.AnalyticsTracker;
import app.cast.player.ChromecastPlatformHandler;
import app.cast.player.ChromecastPlugin;
import cast.plugin.CastMethodPlugin;
import app.di.PlayerPlugin;
import app.volume.VolumeController2;
import app.plugin.ContextGuard;
import app.flutter.plugin.PluginHost;
import app.plugins.DeeplinkPlugin;
import app.plugins.PluginBase;
import app.plugins.MultiWindowModePlugin;
import secure.storage.SecureStoragePlugin;

import com.melvato.horizonx.widgets.WidgetsLifecycleObserver;

import io.flutter.embedding.android.RenderMode;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.android.FlutterFragmentActivity;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import org.koin.android.ext.android.ComponentCallbackExtKt;
import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;

public final class MainActivity extends FlutterFragmentActivity implements KoinComponent {
    /**
     * Holds the property reference for volumeLevel that setVolumeLevel() passes to the delegate's
     * setValue(); the static block fills its single slot.
     */
    public static final KProperty[] $$delegatedProperties;
    /**
     * Created on the first volume key press or on cast wiring, whichever comes first, from the
     * application context.
     */
    public final Lazy<VolumeController2> volumeController = LazyKt.lazy(new Function0<VolumeController2>() {
        @Override
        public VolumeController2 invoke() {
            Context applicationContext = MainActivity.this.getApplicationContext();
            return new VolumeController2(applicationContext, null);
        }
    });
    /**
     * These four lookups capture the root scope while the activity is being constructed, so Koin
     * must already be started; each service itself is resolved only on its first getValue().
     */
    public final Lazy<AnalyticsTracker> analyticsBridge = LazyKt.lazy(new KoinLookupBridge(getKoin().getScopeRegistry().getRootScope(), null, null));
    public final Lazy<DeeplinkPlugin> deepLinkHandler = LazyKt.lazy(new KoinLookupDeepLink(getKoin().getScopeRegistry().getRootScope(), null, null));
    public final Lazy<MultiWindowModePlugin> windowModeManager = LazyKt.lazy(new KoinLookupWindowMode(getKoin().getScopeRegistry().getRootScope(), null, null));
    public final Lazy<PluginHost> flutterPluginBridge = LazyKt.lazy(new KoinLookupPluginBridge(getKoin().getScopeRegistry().getRootScope(), null, null));
    /**
     * Filled in configureFlutterEngine() and emptied in cleanUpFlutterEngine(); VolumeLevelObservable reads it on every level change.
     */
    public final List<Function1<Double, Unit>> activeCallbacks = new ArrayList();
    public final List<Function1<Object, Unit>> pendingCallbacks = new ArrayList();
    /**
     * Holds the current volume level; writes go through setVolumeLevel().
     */
    public final ReadWriteProperty<Object, Double> volumeDelegate;
    public final List<PluginBase> pluginHandlers;
    /**
     * Registered in onCreate() and unregistered in onDestroy(); it starts PIPActivity when the
     * start action arrives.
     */
    public final BroadcastReceiver pipStartReceiver;

    static {
        KProperty[] properties = new KProperty[1];
        MutablePropertyReference1Impl volumeLevelProperty = new MutablePropertyReference1Impl(
                Reflection.getOrCreateKotlinClass(MainActivity.class), "volumeLevel", "getVolumeLevel()D");
        Reflection.mutableProperty1(volumeLevelProperty);
        properties[0] = volumeLevelProperty;
        $$delegatedProperties = properties;
    }

    public MainActivity() {
        Double valueOf = Double.valueOf(0.0);
        // Both arguments are 0.0, so the level starts at zero and no callback fires until the
        // first set.
        this.volumeDelegate = new VolumeLevelObservable(valueOf, valueOf, this);
        // Fetched eagerly as a raw List from Koin; each entry is registered on the engine's
        // messenger in configureFlutterEngine() and closed in cleanUpFlutterEngine().
        this.pluginHandlers = (List) ComponentCallbackExtKt.getKoin(this).getScopeRegistry().getRootScope()
                .get(Reflection.getOrCreateKotlinClass(List.class), null, null);
        this.pipStartReceiver = new BroadcastReceiver() {
            @Override // android.content.BroadcastReceiver
            public void onReceive(Context context, Intent intent) {
                // Only API levels above 26 react; on older devices, and for null intents or other
                // actions, the broadcast is ignored and no PiP activity starts.
                if (Build.VERSION.SDK_INT > 26) {
                    String action;
                    if (intent != null) {
                        action = intent.getAction();
                    } else {
                        action = null;
                    }
                    if (action != null && action.equals("com.melvato.horizonx.pip.start")) {
                        MainActivity.this.startActivity(new Intent(MainActivity.this, PIPActivity.class));
                    }
                }
            }
        };
    }

    /**
     * These static accessors let the anonymous callbacks and VolumeLevelObservable reach this
     * activity's members.
     */
    public static final AnalyticsTracker analyticsBridgeOf(MainActivity activity) {
        return activity.getAnalyticsBridge();
    }

    public static final FlutterEngine flutterEngineOf(MainActivity activity) {
        return activity.getFlutterEngine();
    }

    public static final List<Function1<Double, Unit>> callbacksOf(MainActivity activity) {
        return activity.activeCallbacks;
    }

    public final void handleIntentData() {
        // A download or play-asset action goes to the OfflinePlugin and never becomes a deep link;
        // when there is no engine or no such plugin, the intent is dropped.
        if (isDownloadIntent()) {
            FlutterEngine flutterEngine = flutterEngineOf(this);
            PluginRegistry plugins;
            FlutterPlugin present;
            if (flutterEngine != null && (plugins = flutterEngine.getPlugins()) != null) {
                present = plugins.get(OfflinePlugin.class);
            } else {
                present = null;
            }
            OfflinePlugin offlinePlugin = (OfflinePlugin) (present instanceof OfflinePlugin ? present : null);
            if (offlinePlugin != null) {
                Intent intent = getIntent();
                offlinePlugin.handleIntent(intent);
            }
            return;
        }
        Intent intent2 = getIntent();
        String dataString = intent2.getDataString();
        // Only a VIEW intent with the BROWSABLE category and non-empty data is forwarded; for
        // example, a VIEW intent without BROWSABLE is ignored even when it carries a data string.
        if ("android.intent.action.VIEW".equals(intent2.getAction())
                && intent2.hasCategory("android.intent.category.BROWSABLE")
                && dataString != null && dataString.length() > 0) {
            getDeepLinkHandler().sendDeeplink(dataString);
        }
    }

    public final DeeplinkPlugin getDeepLinkHandler() {
        return this.deepLinkHandler.getValue();
    }

    public final PluginHost getPluginBridge() {
        return this.flutterPluginBridge.getValue();
    }

    public final VolumeController2 getVolumeController() {
        return this.volumeController.getValue();
    }

    /**
     * True only for the two custom actions ACTION_OPEN_DOWNLOAD_PAGE and ACTION_PLAY_ASSET; any
     * other action, including null, gives false.
     */
    public final boolean isDownloadIntent() {
        Intent intent = getIntent();
        if ("ACTION_OPEN_DOWNLOAD_PAGE".equals(intent.getAction())) {
            return true;
        }
        Intent intent2 = getIntent();
        if ("ACTION_PLAY_ASSET".equals(intent2.getAction())) {
            return true;
        }
        return false;
    }

    // Turns a download or play-asset launch into a downloads deep link.
    public final void rewriteAssetIntent() {
        // After rewriting, the action is VIEW, so isDownloadIntent() returns false for this intent
        // from then on.
        if (isDownloadIntent()) {
            Intent intent = getIntent();
            // Fallback path segment used for open-download-page intents and for play-asset intents
            // without an asset id; for example, asset id abc gives a URI ending in downloads/abc.
            String page = "page";
            if ("ACTION_PLAY_ASSET".equals(intent.getAction())) {
                String stringExtra = getIntent().getStringExtra("EXTRA_ASSET_ID");
                if (stringExtra != null) {
                    page = stringExtra;
                }
            }
            Intent intent2 = getIntent();
            intent2.setAction("android.intent.action.VIEW");
            Intent intent3 = getIntent();
            intent3.setData(Uri.parse("http://tv.example/downloads/" + page));
        }
    }

    public final void setVolumeLevel(double d) {
        // Assigning through the delegate triggers VolumeLevelObservable.afterChange(), which calls
        // each entry of activeCallbacks with the new level; for example, 0.4 reaches every player
        // and cast listener registered there.
        this.volumeDelegate.setValue(this, $$delegatedProperties[0], Double.valueOf(d));
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Generated plugins are registered first so that the PlayerPlugin and cast plugin lookups
        // below can find them.
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        getPluginBridge().attach(flutterEngine);
        // When the engine has no PlayerPlugin, its volume callbacks and event forwarding are
        // skipped.
        FlutterPlugin present = flutterEngine.getPlugins().get(PlayerPlugin.class);
        PlayerPlugin playerPlugin = (PlayerPlugin) (present instanceof PlayerPlugin ? present : null);
        if (playerPlugin != null) {
            this.activeCallbacks.addAll(playerPlugin.getVolumeCallbacks());
            // Player events are forwarded to the analytics tracker, which is resolved from Koin
            // when the first event arrives.
            playerPlugin.setEventCallback(new Function1<Object, Unit>() {
                @Override
                public Unit invoke(Object event) {
                    MainActivity.analyticsBridgeOf(MainActivity.this).setPlayer(event);
                    return Unit.INSTANCE;
                }
            });
        }
        // Each handler is registered on the engine's binary messenger; the matching close happens
        // in cleanUpFlutterEngine().
        for (PluginBase pluginBase : this.pluginHandlers) {
            DartExecutor h = flutterEngine.getDartExecutor();
            BinaryMessenger j = h.getBinaryMessenger();
            pluginBase.register(j);
        }
        // When the cast platform handler is present, the volume controller's cast mute and volume
        // listeners are set on it, and its own volume listener joins activeCallbacks so that local
        // level changes also reach it.
        FlutterPlugin present2 = flutterEngine.getPlugins().get(ChromecastPlugin.class);
        ChromecastPlugin chromecastPlugin = (ChromecastPlugin) (present2 instanceof ChromecastPlugin ? present2 : null);
        if (chromecastPlugin != null) {
            CastMethodPlugin platformHandler = chromecastPlugin.getPlatformHandler();
            ChromecastPlatformHandler chromecastPlatformHandler =
                    (ChromecastPlatformHandler) (platformHandler instanceof ChromecastPlatformHandler ? platformHandler : null);
            if (chromecastPlatformHandler != null) {
                chromecastPlatformHandler.setActiveSessionListener(getVolumeController().getCastMuteListener());
                chromecastPlatformHandler.setActiveVolumeListener(getVolumeController().getCastVolumeListener());
                this.activeCallbacks.add(chromecastPlatformHandler.getVolumeListener());
            }
        }
    }

    @Override
    public Koin getKoin() {
        return KoinComponent.DefaultImpls.getKoin(this);
    }

    @Override
    public RenderMode getRenderMode() {
        return RenderMode.texture;
    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        // Undoes configureFlutterEngine(): the bridge is detached, both callback lists are emptied and each handler is
        // closed, so a later engine starts from empty lists.
        super.cleanUpFlutterEngine(flutterEngine);
        getPluginBridge().detach();
        this.activeCallbacks.clear();
        this.pendingCallbacks.clear();
        for (PluginBase pluginBase : this.pluginHandlers) {
            pluginBase.close();
        }
    }

    @Override // android.app.Activity
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        FlutterEngine flutterEngine = flutterEngineOf(this);
        Parcelable credential = null;
        PluginRegistry plugins;
        FlutterPlugin present;
        if (flutterEngine != null && (plugins = flutterEngine.getPlugins()) != null) {
            present = plugins.get(SecureStoragePlugin.class);
        } else {
            present = null;
        }
        // Null when there is no engine or the plugin is not registered; in that case results for
        // 12 and 13 are dropped, while 400 is still broadcast.
        SecureStoragePlugin secureStoragePlugin = (SecureStoragePlugin) (!(present instanceof SecureStoragePlugin) ? null : present);
        if (i == 12) {
            // -1 is Activity.RESULT_OK; any other code, for example 0 after request 12, reports
            // false.
            if (i2 == -1) {
                if (secureStoragePlugin != null) {
                    secureStoragePlugin.onSaveCredentialsResult(true);
                }
            } else if (secureStoragePlugin != null) {
                secureStoragePlugin.onSaveCredentialsResult(false);
            }
        } else if (i != 13) {
            if (i == 400) {
                Intent intent2 = new Intent("com.melvato.secure_storage.systemAuthentication.ACTION_AUTHENTICATION_FALLBACK");
                intent2.putExtra("ACTION_AUTHENTICATION_FALLBACK_RESULT_CODE", i2);
                // Sent whatever the result code is; the receiver gets that code in the extra.
                sendBroadcast(intent2);
            }
        } else if (i2 == -1) {
            if (secureStoragePlugin != null) {
                if (intent != null) {
                    // A missing result intent leaves the credential null, but success is still
                    // reported as true.
                    credential = intent.getParcelableExtra("com.google.android.gms.credentials.Credential");
                }
                secureStoragePlugin.onCredentialReceived(credential);
                secureStoragePlugin.onCredentialsRequestResult(true);
            }
        } else if (secureStoragePlugin != null) {
            // On a failed request, a null credential is passed first and then false, in the same
            // order as on success.
            secureStoragePlugin.onCredentialReceived(null);
            secureStoragePlugin.onCredentialsRequestResult(false);
        }
    }

    @Override // android.app.Activity
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (DeviceTypeKt.isGuardRequired(this) && !DeviceTypeKt.isGuardInstalled(this)) {
            ContextGuard.INSTANCE.requireContext(this);
        }
        // The observer attaches itself to this activity's lifecycle in its constructor, so no
        // reference is kept here.
        new OfflineLifecycleObserver(this);
        registerReceiver(this.pipStartReceiver, new IntentFilter("com.melvato.horizonx.pip.start"));
        // A null bundle means a fresh launch; after recreation from saved state the intent is left
        // as it is.
        if (bundle == null) {
            rewriteAssetIntent();
        }
    }

    @Override // android.app.Activity
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.pipStartReceiver);
    }

    @Override // android.app.Activity, android.view.KeyEvent.Callback
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        // 24 and 25 are the volume up and down key codes; both adjust VolumeController2 and return
        // true, so the key never reaches the superclass, while any other key goes to super
        // unchanged.
        if (i == 24) {
            getVolumeController().increaseVolume();
        } else if (i != 25) {
            return super.onKeyDown(i, keyEvent);
        } else {
            getVolumeController().decreaseVolume();
        }
        // Reads the level back from the controller rather than computing it here, then publishes
        // it to activeCallbacks through the delegate.
        setVolumeLevel(getVolumeController().getVolumeLevel());
        return true;
    }

    @Override // android.app.Activity
    public void onMultiWindowModeChanged(boolean z, Configuration configuration) {
        super.onMultiWindowModeChanged(z, configuration);
        getWindowModeManager().sendState(z);
    }

    @Override // android.app.Activity
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent() must come before handleIntentData(), which reads getIntent(); otherwise the
        // previous intent would be handled again.
        setIntent(intent);
        handleIntentData();
    }

    @Override // android.app.Activity
    public void onResume() {
        super.onResume();
        // isInMultiWindowMode() exists from API 24, so older devices send no state on resume.
        if (Build.VERSION.SDK_INT >= 24) {
            getWindowModeManager().sendState(isInMultiWindowMode());
        }
    }

    @Override // android.app.Activity
    public void onStart() {
        super.onStart();
        if (DeviceTypeKt.isMobile(this)) {
            // A widgets observer is created for the current engine on every onStart(), and only on
            // mobile devices.
            new WidgetsLifecycleObserver(this, getFlutterEngine());
        }
    }

    public final AnalyticsTracker getAnalyticsBridge() {
        return this.analyticsBridge.getValue();
    }

    public final MultiWindowModePlugin getWindowModeManager() {
        return this.windowModeManager.getValue();
    }
}
