/*
 * Connects an app to the download engine service. The constructor wires injected collaborators,
 * starts the service at most once per process and applies feature flags once the config registry
 * loads. Engine broadcasts arrive through ClientMessageReceiver, pass to the shared static
 * BroadcastReceiverMessageHandler and reach ClientMessageReceivedHandler, which turns each action
 * into callbacks on four observer lists, each guarded by its own lock. onResume registers those
 * receivers, the queue content observer and the engine binding. onPause undoes them and clears
 * every observer list, so observers must be added again after each pause. startup() compares the
 * given backplane credentials with stored ones and resets queue and backplane state when they
 * changed.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.BackplaneException;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.IBackplane;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.INetworkCapabilities;
import com.briridor.virtuososdk.client.IPushRegistrationObserver;
import com.briridor.virtuososdk.client.IService;
import com.briridor.virtuososdk.client.ISettings;
import com.briridor.virtuososdk.client.Observers.IBackplaneObserver;
import com.briridor.virtuososdk.client.Observers.IConnectivityObserver;
import com.briridor.virtuososdk.client.Observers.IEngineObserver;
import com.briridor.virtuososdk.client.Observers.IObserver;
import com.briridor.virtuososdk.client.Observers.IQueueObserver;
import com.briridor.virtuososdk.service.BroadcastReceiverMessageHandler;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.CommonUtil.CnCLogLevel;
import com.briridor.virtuososdk.utility.MultiDeleteHelper;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import com.melvato.horizonx.R;
import app.download.api.AssetQueue;
import app.backplane.store.BackplaneSettings;
import app.download.api.ClientSettings;
import app.download.api.ConfigRegistry;
import app.download.api.PlaybackTimer;
import app.download.api.SegmentedAssetManager;
import app.download.api.VirtuosoEventQueue;
import app.download.push.PushRegistrar;
import app.filewatch.NetworkMonitor;
import app.filewatch.StateSource;
import sdk.engine.impl.monitor.power.EngineBase;
import app.proxy.backplane.BackplaneImpl;
import app.proxy.backplane.NetworkCapabilitiesImpl;
import app.proxy.backplane.ProxyServiceConnector;
import app.asset.storage.StorageTracker;
import net.ralmero.keystore.Placeholder;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Client-side entry point of the SDK: registers observers and forwards
 * the broadcasts of the engine to them.
 */
public class VirtuosoContentBox
{

    /**
     * Shared by all instances. ensureEngine creates it lazily and releaseEngine drops it, so it is
     * null whenever no binding is held.
     */
    public static ProxyServiceConnector sdkInstance;

    /**
     * Copied from the SDK settings' clientHttpEnabled in the constructor; while it is false,
     * ensureEngine binds nothing.
     */
    public static boolean authorityReady = false;

    /**
     * Application context set by the constructor. Because it is static, the most recently
     * constructed instance's context is the one used by the static methods and the inner classes.
     */
    public static Context context = null;

    /**
     * Process-wide flag that keeps later constructions from sending START_SERVICE again. The
     * SEVICE_STARTUP_FAILED broadcast resets it to false, so the next construction checks and
     * starts the service again.
     */
    public static boolean serviceStarted = false;

    // lock for backplane requests
    public final Object backplaneLock = new Object();

    // lock for engine status changes
    public final Object engineLock = new Object();

    // lock for asset requests
    public final Object queueLock = new Object();

    // lock for connectivity requests
    public final Object connectivityLock = new Object();

    // latest status reported by the engine
    public static int engineStatus = -1;

    /**
     * Single static dispatcher. ClientMessageReceiver forwards each broadcast here, and
     * registerIntents adds this instance's clientMessageHandler to it.
     */
    public static final BroadcastReceiverMessageHandler broadcastHandler = new BroadcastReceiverMessageHandler();

    /**
     * Never assigned in this class, so it must be filled by the dependency-injection step; the
     * constructor checks it afterwards and throws when it is empty. It forms the prefix of every
     * broadcast action this instance listens for.
     */
    public String authority;

    public VirtuosoEventQueue queueManager;

    /**
     * Resolves assets by integer id for the expiry and license broadcasts, and supplies the queue
     * whose content URI the queue observer watches.
     */
    public SegmentedAssetManager assetManager;

    /**
     * Its settings object holds the values that startup compares with its arguments, and the
     * secure flag that applyFeatureFlags switches.
     */
    public BackplaneImpl backplane;

    /**
     * Key-value store for values such as sdkfeatureflags, lpublic, lprivate, cell_quota_used and
     * root_keystore_dir_path.
     */
    public ConfigRegistry preferences;

    public ClientSettings settings;

    /**
     * Registered with powerManager in onResume and removed in onPause; all three callbacks are
     * empty.
     */
    public EngineBase powerListener = new EngineBase() {

        @Override
        public void onBatteryLevelChanged(int level) {
        }

        @Override
        public void onPowerConnected() {
        }

        @Override
        public void onPowerDisconnected() {
        }
    };

    /**
     * Supplies the battery level through getState and whether power is active through isActive;
     * isPowerOk reads both.
     */
    public StateSource powerManager;

    /**
     * Started in onResume, stopped in onPause, and paused by connectivityListener while roaming.
     */
    public PlaybackTimer networkMonitor;

    public NetworkMonitor connectivityMonitor;

    /**
     * Maps raw network state changes to the 0, 1 and 2 codes of notifyConnectivityChange. It is
     * attached to connectivityMonitor only when the first connectivity observer is added, and
     * detached in onPause.
     */
    public NetworkMonitor.ConnectivityListener connectivityListener = new NetworkMonitor.ConnectivityListener() {

                // hold on to this because only non-fail state changes will tell us
                // if this is a connected state change.
                private boolean previousStateConnected = false;

                @Override
                public void onConnectivityChange(NetworkMonitor.NetworkStatus networkStatus, boolean init) {
                    NetworkInfo.State networkState;
                    networkState = networkStatus.getState();
                    // Only CONNECTED and DISCONNECTED are reported. Intermediate states skip
                    // notification but still update the paused state below.
                    if (networkState == NetworkInfo.State.CONNECTED || networkState == NetworkInfo.State.DISCONNECTED) {
                        int type = networkStatus.getType();
                        boolean isWifi, isCellular, isVpn, isRoaming;
                        isCellular = type == ConnectivityManager.TYPE_MOBILE;
                        isWifi = type == ConnectivityManager.TYPE_WIFI;
                        isVpn = type == ConnectivityManager.TYPE_VPN;
                        // Roaming counts only while the status also reports connected.
                        isRoaming = networkStatus.isConnected() && networkStatus.isRoaming();

                        // Capabilities are built for both reported states, so a DISCONNECTED
                        // report still carries the network type.
                        NetworkCapabilitiesImpl capabilities = new NetworkCapabilitiesImpl(isCellular, isWifi, isVpn, isRoaming);
                        int state;
                        // A state equal to the last reported one becomes code 2 (capabilities
                        // changed), so onAvailable and onLost fire only on transitions. Because
                        // the flag starts false, a first DISCONNECTED also yields 2. Example:
                        // CONNECTED, CONNECTED, DISCONNECTED gives 0, 2, 1.
                        if ((networkState == NetworkInfo.State.CONNECTED && previousStateConnected) ||
                                (networkState == NetworkInfo.State.DISCONNECTED && !previousStateConnected))
                            state = 2;
                        else if (networkState == NetworkInfo.State.CONNECTED) {
                            previousStateConnected = true;
                            state = 0;
                        } else {
                            previousStateConnected = false;
                            state = 1;
                        }
                        notifyConnectivityChange(state, capabilities);
                    }
                    // Pauses the network monitor while roaming, except on the initial callback
                    // (init true), where it is always unpaused. This runs for every state,
                    // including those filtered out above.
                    networkMonitor.setPausedState(!init && networkStatus != null && networkStatus.isRoaming());
                }
            };


    /**
     * create a cache of observers to update on notifications
     */
    public List<IQueueObserver> queueObservers = new CopyOnWriteArrayList<IQueueObserver>();

    /**
     * Receives settings, backplane-setting, asset, status, startup-failure and proxy-port
     * callbacks; iterated under engineLock.
     */
    public List<IEngineObserver> engineObservers = new CopyOnWriteArrayList<IEngineObserver>();

    /**
     * Receives requestComplete for backplane results and for REMOTE_KILL; iterated under
     * backplaneLock.
     */
    public List<IBackplaneObserver> backplaneObservers = new CopyOnWriteArrayList<IBackplaneObserver>();

    /**
     * Fed by notifyConnectivityChange. Adding the first entry also attaches connectivityListener.
     */
    public List<IConnectivityObserver> connectivityObservers = new CopyOnWriteArrayList<IConnectivityObserver>();

    /**
     * Created in the constructor and attached to broadcastHandler by registerIntents.
     */
    public ClientMessageReceivedHandler clientMessageHandler;

    /**
     * Tells queue observers about changes under the asset queue's content URI. It is registered in
     * registerIntents and unregistered in unregisterReceivers.
     */
    public VirtuosoQueueContentObserver queueContentObserver;
    /**
     * Keystore directory path. It is computed from settings when the registry loads and again on
     * DESTINATION_PATH_CHANGED, and that second computation is also stored under
     * root_keystore_dir_path.
     */
    public String destinationPath;

    /**
     * The only assignment in this class is the clearing on DESTINATION_PATH_CHANGED.
     */
    public Placeholder storageCallback;

    /**
     * When this is null, getAvailableStorage returns -1 and isStorageReady returns true.
     */
    public StorageTracker cacheStats;

    /**
     * startup() registers its push observer here after the backplane startup attempt, whether or
     * not that attempt threw.
     */
    public PushRegistrar pushRegistry;

    /**
     * Turns an engine broadcast into observer callbacks. An action is accepted only when it begins
     * with the authority plus a dot, and the rest of the action, the short action, picks the
     * branch.
     */
    public final class ClientMessageReceivedHandler extends BroadcastReceiverMessageHandler.BaseBroadcastHandler {
        public final String mAuthority;
        public final String mActionPrefix;

        public ClientMessageReceivedHandler(String authority) {
            super(context, ClientMessageReceiver.class);
            // Example: authority auth gives prefix auth., so
            // auth.virtuoso.intent.action.SETTING_CHANGED is accepted and auth2.x is rejected.
            mActionPrefix = authority + ".";
            mAuthority = authority;
        }

        @Override
        public void handleMessage(Context context, Intent intent) {

            if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
                String action = intent.getAction();
                // Any action outside this authority's namespace is logged and dropped before
                // extras are read.
                if (!action.startsWith(mActionPrefix)) {
                    CnCLogger.Log.error(ClientMessageReceivedHandler.class.getName(), "invalid broadcast received");
                    return;
                }
                Bundle extras = intent.getExtras();
                // Missing extras become an empty Bundle, so the getInt calls below read 0 and the
                // flag-checked branches notify nobody.
                if (extras == null)
                    extras = new Bundle();
                int stopReason = 0;
                boolean hasStopReason = false;
                String shortAction;
                // The notification and proxy-port actions are cut after the authority only,
                // keeping their leading dot. For example, auth.NOTIFICATION_DOWNLOAD_START becomes
                // .NOTIFICATION_DOWNLOAD_START, which matches the comparisons below. The stop
                // reason is read only for this group.
                if (action.endsWith(".NOTIFICATION_DOWNLOAD_COMPLETE") ||
                        action.endsWith(".NOTIFICATION_DOWNLOAD_START") ||
                        action.endsWith(".NOTIFICATION_DOWNLOAD_UPDATE") ||
                        action.endsWith(".NOTIFICATION_DOWNLOAD_STOPPED") ||
                        action.endsWith(".NOTIFICATION_DOWNLOADS_PAUSED") ||
                        action.endsWith(".NOTIFICATION_MANIFEST_PARSE_FAILED") ||
                        action.endsWith(".PROXY_PORT_UPDATE")) {
                    hasStopReason = extras.containsKey("notification_download_stop_reason");
                    if (hasStopReason)
                        stopReason = extras.getInt("notification_download_stop_reason");
                    shortAction = action.substring(mAuthority.length());
                }
                else {
                    // Other actions lose the whole prefix:
                    // auth.virtuoso.intent.action.SETTING_CHANGED becomes
                    // virtuoso.intent.action.SETTING_CHANGED.
                    shortAction = action.substring(mActionPrefix.length());
                }

                if (shortAction.equals("virtuoso.intent.action.SETTING_CHANGED")) {
                    int flag = extras.getInt("flags");
                    // A zero or negative flags value, including a missing extra, notifies nobody.
                    if (flag > 0) {
                        synchronized (engineLock) {
                            for (IEngineObserver temp : engineObservers) {
                                temp.settingChanged(flag);
                            }
                        }
                    }
                }
                else if (shortAction.equals("virtuoso.intent.action.SETTINGS_ERROR")) {
                    int flag = extras.getInt("flags");
                    if (flag > 0) {
                        synchronized (engineLock) {
                            for (IEngineObserver temp : engineObservers) {
                                temp.settingsError(flag);
                            }
                        }
                    }
                }
                else if (shortAction.equals("virtuoso.intent.action.DESTINATION_PATH_CHANGED")) {
                    // root is only logged. The path actually stored is the keystore path derived
                    // from the current destination settings.
                    String root = preferences.getConfigPath(VirtuosoContentBox.context, settings);
                    if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                        CnCLogger.Log.debug("Base Destination Path set to " + root);
                    destinationPath = CommonUtil.StoragePaths.getKeystorePath(VirtuosoContentBox.context, settings.getDestinationPath(), settings.isDestinationPathFixed());
                    preferences.putSetting("root_keystore_dir_path", destinationPath);
                    storageCallback = null;
                }
                else if (shortAction.equals("virtuoso.intent.action.BACKPLANE_UPDATED")) {
                    int result = extras.getInt("flags");
                    // The chain of masks is true exactly when any of the low eight bits is set.
                    // Example: flags 0x24 is forwarded, while 0x100 alone is not. Observers
                    // receive the flags extra read again, which equals result.
                    if (result > 0 && ((result & 0x20) > 0 || (result & 0x8) > 0 ||
                            (result & 0x4) > 0 || (result & 0x2) > 0 ||
                            (result & 0x1) > 0 || (result & 0x80) > 0 || (result & 0x40) > 0
                            || (result & 0x10) > 0)) {
                        synchronized (engineLock) {
                            for (IEngineObserver temp : engineObservers) {
                                temp.backplaneSettingChanged(extras.getInt("flags"));
                            }
                        }
                    }
                }
                else if (shortAction.equals("virtuoso.intent.action.ASSET_DELETED")) {
                    synchronized (engineLock) {
                        String id = extras.getString("assetId");
                        String uuid = extras.getString("uuid");
                        // Either a single or multidelete
                        MultiDeleteHelper.DeleteResult result = MultiDeleteHelper.getDeleteResult(context, uuid);
                        switch(result.status) {
                            // A finished batch is reported once, with the batch uuid and a null
                            // asset id.
                            case MULTIDELETE_COMPLETE:
                                for (IEngineObserver temp : engineObservers) {
                                    temp.assetDeleted(result.uuid, null);
                                }
                                break;
                            case NO_PENDING_MULTIDELETES:
                            // A single deletion reports the uuid and asset id from the extras. A
                            // status not listed in this switch notifies no observer.
                            case ASSET_ID_NOT_MULTIDELETE: {
                                for (IEngineObserver temp : engineObservers) {
                                    temp.assetDeleted(uuid, id);
                                }
                                break;
                            }
                        }
                    }
                }
                else if (shortAction.equals("virtuoso.intent.action.ASSET_EXPIRED")) {
                    synchronized (engineLock) {
                        IIdentifier ff;
                        // An _id extra takes precedence and is resolved through assetManager;
                        // otherwise the parcelled asset is used. If neither yields an asset, no
                        // observer is told.
                        if (extras.containsKey("_id"))
                            ff = assetManager.get(extras.getInt("_id"));
                        else
                            ff = extras.getParcelable("notification_file");
                        if (ff != null) {
                            for (IEngineObserver temp : engineObservers) {
                                temp.assetExpired(ff);
                            }
                        }
                    }
                }
                else if (shortAction.equals("virtuoso.intent.action.ASSET_LICENSE_UPDATE")) {
                    // The asset is resolved as for ASSET_EXPIRED, but outside engineLock; only the
                    // notification loop takes the lock.
                    IIdentifier ff;
                    if (extras.containsKey("_id"))
                        ff = assetManager.get(extras.getInt("_id"));
                    else
                        ff = extras.getParcelable("notification_file");
                    // did_fail reads as false when the extra is absent.
                    boolean failed = extras.getBoolean("did_fail");
                    if (ff != null) {
                        synchronized (engineLock) {
                            for (IEngineObserver temp : engineObservers) {
                                // Each observer call is wrapped, so one throwing observer does not
                                // stop the rest from being notified.
                                try {
                                    temp.assetLicenseRetrieved(ff, failed);
                                } catch (Exception e) {
                                    if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                                        CnCLogger.Log.debug("Exception thrown in EngineObserver::assetLicenseRetrieved " + e.getMessage());
                                }
                            }
                        }
                    }
                }
                else if (shortAction.equals(".NOTIFICATION_DOWNLOAD_COMPLETE")) {
                    // The parcelled asset is passed on as read, even when it is null.
                    IAsset file = extras.getParcelable("notification_file");
                    synchronized (queueLock) {
                        for (IQueueObserver temp : queueObservers) {
                            temp.engineCompletedDownloadingAsset(file);
                        }
                    }
                }
                else if (shortAction.equals(".NOTIFICATION_DOWNLOAD_START")) {
                    IAsset file = extras.getParcelable("notification_file");
                    synchronized (queueLock) {
                        for (IQueueObserver temp : queueObservers) {
                            temp.engineStartedDownloadingAsset(file);
                        }
                    }
                }
                else if (shortAction.equals(".NOTIFICATION_DOWNLOAD_STOPPED")) {
                    IAsset file = extras.getParcelable("notification_file");
                    // Only the stop reasons listed here count as errors and reach observers. Any
                    // other reason, a missing reason extra or a missing asset reports nothing.
                    if (file != null && hasStopReason && (stopReason == 8 ||
                            stopReason == 10 ||
                            stopReason == 9 ||
                            stopReason == 6 ||
                            stopReason == 12 ||
                            stopReason == 14 ||
                            stopReason == 22 ||
                            stopReason == 20
                            || stopReason == 21
                            || stopReason == 19
                            || stopReason == 24
                            || stopReason == 23
                            || stopReason == 27
                    )) {

                        synchronized (queueLock) {
                            for (IQueueObserver temp : queueObservers) {
                                temp.engineEncounteredErrorDownloadingAsset(file);
                            }
                        }
                    }
                }
                else if (shortAction.equals(".NOTIFICATION_DOWNLOAD_UPDATE")) {
                    IAsset file = extras.getParcelable("notification_file");
                    synchronized (queueLock) {
                        for (IQueueObserver temp : queueObservers) {
                            temp.enginePerformedProgressUpdateDuringDownload(file);
                        }
                    }
                }
                else if (shortAction.equals(".NOTIFICATION_DOWNLOADS_PAUSED")) {
                    // Only logged; no observer is notified.
                    if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                        CnCLogger.Log.verbose("Intent notification downloads paused");
                }
                else if (shortAction.equals(".NOTIFICATION_MANIFEST_PARSE_FAILED")) {
                    // Reads a file name string under the same key that other branches use for a
                    // parcelled asset. The loop runs without queueLock and walks the list's
                    // copy-on-write snapshot.
                    String filename = extras.getString("notification_file", null);
                    if (filename != null) {
                        for (IQueueObserver temp : queueObservers) {
                            temp.engineEncounteredErrorParsingAsset(filename);
                        }
                    }
                }
                else if (shortAction.equals("virtuoso.intent.action.ENGINE_STATUS_UPDATE")) {
                    if (extras.containsKey("engineStatus")) {
                        int status = extras.getInt("engineStatus");
                        if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                            CnCLogger.Log.debug("Received status " + status + " current Status "+ engineStatus);
                        synchronized (engineLock) {
                            // The static status changes only when the value differs, but observers
                            // are notified either way, with the current value.
                            if (engineStatus != status)
                                engineStatus = status;
                            else
                                CnCLogger.Log.warn("!!!!Received status change for same state!!!!");

                            for (IEngineObserver temp : engineObservers) {
                                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                                    CnCLogger.Log.debug("downloadEngineStatusDidChange sent to observer");
                                temp.engineStatusChanged(engineStatus);
                            }
                        }
                    }
                }
                else if (shortAction.equals("virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE") ||
                        shortAction.equals("virtuoso.intent.action.DEVICE_UNREGISTRATION") ||
                        shortAction.equals("virtuoso.intent.action.BACKPLANE_VALIDATION_COMPLETE") ||
                        shortAction.equals("virtuoso.intent.action.BACKPLANE_DEVICE_NICKNAME_COMPLETE") ||
                        shortAction.equals("virtuoso.intent.action.BACKPLANE_DEVICE_ENABLE_DOWNLOAD_COMPLETE") ||
                        shortAction.equals("virtuoso.intent.action.ACTION_BACKPLANE_DEVICE_UNREGISTERED") ||
                        shortAction.equals("virtuoso.intent.action.DEVICE_REGISTRATION")) {
                    // errorType stays 0 unless did_fail is set, in which case CommonUtil maps the
                    // failure code. All the listed actions share this one requestComplete path and
                    // are told apart by the callback type extra.
                    int failureCode = extras.getInt("failure_reason_code");
                    int errorType = 0;
                    if (extras.getBoolean("did_fail"))
                        errorType = CommonUtil.mapBackplaneResult(failureCode);
                    int callbackType = extras.getInt("backplane_callback_type");
                    String errorReason = extras.getString("failure_reason", null);
                    synchronized (backplaneLock) {
                        for (IBackplaneObserver temp : backplaneObservers) {
                            temp.requestComplete(callbackType, errorType, errorReason);
                        }
                    }
                }
                else if (shortAction.equals("virtuoso.intent.action.REMOTE_KILL")) {
                    // Every backplane observer gets callback type 1 before any of them gets type
                    // 0, because the two loops run in order under the same lock.
                    synchronized (backplaneLock) {
                        for (IBackplaneObserver temp : backplaneObservers) {
                            temp.requestComplete(1, 0, null);
                        }
                        for (IBackplaneObserver temp : backplaneObservers) {
                            temp.requestComplete(0, 0, null);
                        }
                    }
                }
                else if (shortAction.equals("virtuoso.intent.action.SEVICE_STARTUP_FAILED")) {
                    // Cleared even when no reason is given, so the next construction checks for
                    // and starts the service again. Observers hear about the failure only when a
                    // reason extra is present.
                    serviceStarted = false;
                    if (extras.containsKey("failure_reason")) {
                        String reason = extras.getString("failure_reason");
                        synchronized (engineLock) {
                            for (IEngineObserver temp : engineObservers) {
                                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                                    CnCLogger.Log.debug("engineDidNotStart sent to observer");
                                temp.engineDidNotStart(reason);
                            }
                        }
                    }
                }
                else if (shortAction.equals(".PROXY_PORT_UPDATE")) {
                    synchronized (engineLock) {
                        for (IEngineObserver temp : engineObservers) {
                            if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                                CnCLogger.Log.debug("proxy port changed sent to observer");
                            temp.proxyPortUpdated();
                        }
                    }
                }
                else
                    CnCLogger.Log.warn(ClientMessageReceivedHandler.class.getName(), "Unhandled action " + mActionPrefix + shortAction);
            }
            else {
                // Null intents and empty actions are only logged.
                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                    CnCLogger.Log.debug(ClientMessageReceivedHandler.class.getName(), "no action");
            }
        }
    }

    /**
     * Order matters here. The static context and CommonUtil's app context are set before
     * injection, and the injected fields are used only after the inject call. Throws
     * IllegalArgumentException on a null context, and RuntimeException when the SDK settings
     * cannot be read or authority is empty.
     */
    public VirtuosoContentBox(Context context)
    {
        new CopyOnWriteArrayList<>();
        if (context == null) {
            CnCLogger.Log.error("context invalid");
            throw new IllegalArgumentException("Context is invalid");
        }
        String versionInfo = "VirtuosoSDK version: " + context.getString(R.string.release_version) +
							" build date: " + context.getString(R.string.release_build_date);
        VirtuosoContentBox.context = context.getApplicationContext();
        CommonUtil.setAppContext(VirtuosoContentBox.context);
        CommonUtil.getDiComponent().inject(this);
        int settingsFlags;
        try {
	        // Bit 1 of the startup flags comes from blockOnErrorEnabled and bit 2 from
	        // backplaneDisabled, so the value ranges from 0 to 3.
	        CommonUtil.SdkSettings ss = CommonUtil.getSdkSettings();
            authorityReady = ss.clientHttpEnabled;
            settingsFlags = ss.blockOnErrorEnabled ? 1 : 0;
			settingsFlags = (settingsFlags | (ss.backplaneDisabled ? 2 : 0));
		} catch (Exception e) {
            throw new RuntimeException("cannot retrieve authority", e);
        }
        if (TextUtils.isEmpty(authority)) {
            throw new RuntimeException("cannot retrieve authority." + " was the metadata for com.briridor.virtuososdk.client.pckg specified in the manifest under application?");
        }

        final int startupFeatureFlags = settingsFlags;
        // Runs when the registry has loaded, so the settings reads happen then rather than during
        // construction. Only empty stored values are filled in; an existing root_keystore_dir_path
        // is kept.
        preferences.addListener(new ConfigRegistry.RegistryListener() {
            @Override
            public void registryLoaded() {
                destinationPath = CommonUtil.StoragePaths.getKeystorePath(VirtuosoContentBox.context, settings.getDestinationPath(), settings.isDestinationPathFixed());
                String root = preferences.getConfigPath(VirtuosoContentBox.context, settings);
                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                    CnCLogger.Log.debug("Base Destination Path set to " + root);
                if (TextUtils.isEmpty(preferences.getSetting("root_keystore_dir_path")))
                    preferences.putSetting("root_keystore_dir_path", destinationPath);
                // With no saved flags, the startup flags are applied as they are. Saved flags
                // equal to the startup flags change nothing.
                if (TextUtils.isEmpty(preferences.getSetting("sdkfeatureflags")))
                    applyFeatureFlags(startupFeatureFlags);
                else {
                    String value = preferences.getSetting("sdkfeatureflags");
                    int savedFlags = 0;
                    if (!TextUtils.isEmpty(value))
                        savedFlags = Integer.parseInt(value);
                    if (savedFlags != startupFeatureFlags) {
                        // combine the startup flags with the saved ones, dropping the masked bits of each
                        int startupBackplaneFlag = startupFeatureFlags & 2;
                        // Saved bit 2 is dropped when startup has bit 2 clear, or when the saved
                        // value has both bits 2 and 4. Saved bit 1 is dropped when startup has bit
                        // 1 clear. Example: startup 0 with saved 3 gives a mask of 3 and a result
                        // of 0.
                        int savedClearMask = (startupBackplaneFlag == 0 && (savedFlags & 2) > 0 ||
                                (savedFlags & 2) > 0 && (savedFlags & 4) > 0) ? 2 : 0;
                        if ((startupFeatureFlags & 1) == 0 && (savedFlags & 1) > 0)
                            savedClearMask |= 1;
                        // Startup bit 2 is dropped when saved bit 4 is set. Example: startup 2
                        // with saved 6 gives a saved mask of 2 and a startup mask of 2, so the
                        // result is (2 & ~2) | (6 & ~2) = 4.
                        int startupClearMask = startupBackplaneFlag > 0 && (savedFlags & 4) > 0 ? 2 : 0;
						applyFeatureFlags((startupFeatureFlags & ~startupClearMask) | (savedFlags & ~savedClearMask));
                    }
                }
            }
        });

        // isServiceRunning is queried only while the flag is false, so one positive check or start
        // request is remembered for the whole process.
        if (!serviceStarted)
            serviceStarted = isServiceRunning();

        if (!serviceStarted) {
            // Set before the broadcast, so a second instance built before the service is up does
            // not send START_SERVICE again.
            serviceStarted = true;
            if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) {
                {
                    ComponentName cn = new ComponentName(VirtuosoContentBox.context, VirtuosoService.class);
                    CnCLogger.Log.debug("Component Logging");
                    CnCLogger.Log.debug("Component CN " + cn.getClassName());
                    CnCLogger.Log.debug("Component PN " + cn.getPackageName());
                    CnCLogger.Log.debug("Component SCN " + cn.getShortClassName());
                    CnCLogger.Log.debug("Component FSS " + cn.flattenToShortString());
                    CnCLogger.Log.debug("Component FS " + cn.flattenToString());
                    CnCLogger.Log.debug("Component SS " + cn.toShortString());
                }
            }
            // Starts the service by broadcasting to the class that CommonUtil reports as the
            // service starter.
            CommonUtil.BroadcastUtil.sendActionBroadcast("virtuoso.intent.action.START_SERVICE", CommonUtil.getServiceStarterClass(VirtuosoContentBox.context));
        }

        // Created only after authority is known, since the handler derives its action prefix from
        // it.
        clientMessageHandler = new ClientMessageReceivedHandler(authority);
        queueContentObserver = new VirtuosoQueueContentObserver();
        final Context ctx = context;
        // Runs Common.DeferredStartup on the main thread 15 seconds after construction.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Common.DeferredStartup.run(ctx.getApplicationContext());
            }
        }, 15 * 1000);
    }


    /**
     * Returns the SDK package id. When none is available the engine connection is set up.
     * @return the ID or a null value
     */
    public static String getSdkId() {
        // Returns the package id unchanged, including null; a null result also triggers
        // ensureEngine.
        String bid = CommonUtil.getSdkPackage();
        if (bid == null)
            ensureEngine();
        return bid;
    }

    /**
     * Binds the engine connection when it is enabled in the SDK settings.
     */
    public static synchronized void ensureEngine() {
        // Does nothing while authorityReady is false. Otherwise it reuses any existing connector
        // and calls bind on every call.
        if (authorityReady) {
            if (sdkInstance == null)
                sdkInstance = new ProxyServiceConnector();
            sdkInstance.bind(context);
        }
    }

    /**
     * Releases the engine connection, if any.
     */
    public static synchronized void releaseEngine() {
        // Unbinds with the static context and clears the reference, so the next ensureEngine
        // creates a new connector.
        if (sdkInstance != null) {
            sdkInstance.unbind(context);
            sdkInstance = null;
        }
    }

    public static BroadcastReceiverMessageHandler getMessageHandler() {
        return broadcastHandler;
    }

	/**
     * Return the {@link com.briridor.virtuososdk.client.IBackplane} object for this
     * Virtuoso implementation.
     *
     * @return IBackplane
     */
    public IBackplane getBackplane()
    {
        return backplane;
    }

    /**
     * Returns the service object.
     * @return IService
     */
    public IService getService() {
        // Builds a new ServiceImpl on every call, over the static application context.
        return new ServiceImpl(context);
    }

    /**
     * Return the interface to query and control the {@link com.briridor.virtuososdk.client.IAsset} download queue.
     *
     * @return IAssetManager
     */
    public IAssetManager getAssetManager()
    {
        return assetManager;
    }

    /**
     * Return the interface to the {@link com.briridor.virtuososdk.client.ISettings} object encapsulating settings for this
     * Virtuoso implementation.
     *
     * @return ISettings object
     */
    public ISettings getSettings()
    {
        return settings;
    }

    public boolean isAllowedOnCurrentNetwork() {
        // Whether cellular use is allowed depends on hasCellQuota, which is computed from settings
        // and stored quota usage.
        return CommonUtil.NetworkUtil.isNetworkUsable(context, hasCellQuota());
    }

    /**
     * Call this method from your {@link android.app.Activity#onPause()} method
     */
    public void onPause()
    {

        try
        {
            // Each detach step is wrapped, so a pause without a matching resume still runs the
            // later cleanup.
            powerManager.removeListener(powerListener);
        }
        catch (Exception ex)
        {
            CnCLogger.Log.warn("Exception on unregister api. Was onResume called?", ex);
        }

        try
        {
            connectivityMonitor.removeConnectivityListener(connectivityListener);
        }
        catch (Exception ex)
        {
        }

        // Observers are cleared here, so clients must add them again after onResume. The
        // connectivity listener is re-attached only when the first connectivity observer is added
        // afterwards.
        unregisterReceivers();
        clearObservers();
        // Releases the static engine binding, which affects every instance.
        releaseEngine();
        networkMonitor.stop();
    }

    /**
     * Call this method from your {@link android.app.Activity#onResume()} method
     */
    public void onResume()
    {
        // Reverses onPause in this order: monitor, power listener, settings refresh, receivers and
        // engine binding, then a sync request.
        networkMonitor.start();
        powerManager.addListener(powerListener);
        settings.asSettings();
        ((BackplaneSettings) backplane.getSettings()).toSettings();
        registerIntents();
        ensureEngine();
		Bundle extras = new Bundle();
		// trigger a sync when onResume is called
		extras.putBoolean("reminder_backplane_sync", true);
		// The reminder_backplane_sync extra marks this sync as coming from onResume. The broadcast
		// goes straight to the service's receiver.
		CommonUtil.BroadcastUtil.sendBroadcastWithExtras(authority + ".virtuoso.intent.action.BACKPLANE_SYNC_DEVICE", extras, VirtuosoService.ServiceMessageReceiver.class);
    }

    /**
     * Checks the battery level against the configured threshold. A negative threshold
     * never allows, a threshold of 0 always allows, and with power connected and a battery
     * level of at least 10 the check passes too.
     */
    public boolean isPowerOk()
    {
        // Example: threshold 20 with battery 15 and no power fails, since 20 <= 15 is false.
        // Threshold 150 with battery 100 is capped to 100 and passes.
        int maxQueue = settings.getBatteryThresholdPercent();
        int battery = powerManager.getState();
        if (maxQueue < 0)
            return false;
        if (maxQueue != 0 && (!powerManager.isActive() || battery < 10))
            return Math.min(100, maxQueue) <= battery;
        return true;
    }

    /**
     * Registers every action the handler branches on. Most use the authority-plus-dot prefix; the
     * notification and proxy-port actions use the authority itself with their own leading dot. It
     * then attaches the handler to the static dispatcher and registers the queue content observer.
     */
    public final void registerIntents() {
        clientMessageHandler.registerIntent(
                new Intent(clientMessageHandler.mActionPrefix + "virtuoso.intent.action.SETTING_CHANGED"),
                new Intent(clientMessageHandler.mActionPrefix + "virtuoso.intent.action.ASSET_EXPIRED"),
                new Intent(clientMessageHandler.mActionPrefix + "virtuoso.intent.action.ASSET_DELETED"),
                new Intent(clientMessageHandler.mActionPrefix + "virtuoso.intent.action.ENGINE_STATUS_UPDATE"),
                new Intent(clientMessageHandler.mActionPrefix + "virtuoso.intent.action.DESTINATION_PATH_CHANGED"),
                new Intent(clientMessageHandler.mActionPrefix + "virtuoso.intent.action.SETTINGS_ERROR"),
                new Intent(clientMessageHandler.mActionPrefix + "virtuoso.intent.action.ASSET_LICENSE_UPDATE"),
                new Intent(clientMessageHandler.mActionPrefix + "virtuoso.intent.action.BACKPLANE_UPDATED"),
                new Intent(clientMessageHandler.mActionPrefix + "virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE"),
                new Intent(clientMessageHandler.mActionPrefix + "virtuoso.intent.action.REMOTE_KILL"),
                new Intent(clientMessageHandler.mActionPrefix + "virtuoso.intent.action.DEVICE_UNREGISTRATION"),
                new Intent(clientMessageHandler.mActionPrefix + "virtuoso.intent.action.DEVICE_REGISTRATION"),
                new Intent(clientMessageHandler.mActionPrefix + "virtuoso.intent.action.BACKPLANE_VALIDATION_COMPLETE"),
                new Intent(clientMessageHandler.mActionPrefix + "virtuoso.intent.action.BACKPLANE_DEVICE_NICKNAME_COMPLETE"),
                new Intent(clientMessageHandler.mActionPrefix + "virtuoso.intent.action.BACKPLANE_DEVICE_ENABLE_DOWNLOAD_COMPLETE"),
                new Intent(clientMessageHandler.mActionPrefix + "virtuoso.intent.action.INTENT_SEGMENT_COMPLETE_CALLBACK"),
                new Intent(clientMessageHandler.mActionPrefix + "virtuoso.intent.action.ACTION_BACKPLANE_DEVICE_UNREGISTERED"),
                new Intent(clientMessageHandler.mAuthority + ".NOTIFICATION_DOWNLOAD_COMPLETE"),
                new Intent(clientMessageHandler.mAuthority + ".NOTIFICATION_DOWNLOAD_START"),
                new Intent(clientMessageHandler.mAuthority + ".NOTIFICATION_DOWNLOAD_UPDATE"),
                new Intent(clientMessageHandler.mAuthority + ".NOTIFICATION_DOWNLOAD_STOPPED"),
                new Intent(clientMessageHandler.mAuthority + ".NOTIFICATION_DOWNLOADS_PAUSED"),
                new Intent(clientMessageHandler.mAuthority + ".NOTIFICATION_MANIFEST_PARSE_FAILED"),
                new Intent(clientMessageHandler.mAuthority + ".PROXY_PORT_UPDATE"),
                new Intent(clientMessageHandler.mActionPrefix + "virtuoso.intent.action.SEVICE_STARTUP_FAILED"));

        broadcastHandler.registerMessageHandler(clientMessageHandler);
        queueContentObserver.register();
    }

    /**
     * This method can be called to unregister a listener for backplane events.
     *
     * @param observer the {@link com.briridor.virtuososdk.client.Observers.IBackplaneObserver} to be removed
     */
    public final void removeBackplaneObserver(IBackplaneObserver observer) {
	    // Null is ignored, and removing an observer that is not listed changes nothing.
	    if (observer == null)
	        return;
        synchronized (backplaneLock) {
		    backplaneObservers.remove(observer);
        }
    }

    /**
     * This method can be called to unregister a listener for connectivity events.
     *
     * @param observer the {@link com.briridor.virtuososdk.client.Observers.IConnectivityObserver} to be removed
     */
    public final void removeConnectivityObserver(IConnectivityObserver observer) {
        if (observer == null)
            return;
        synchronized (connectivityLock) {
		    connectivityObservers.remove(observer);
        }
    }

    /**
     * This method can be called to unregister a listener for engine events.
     *
     * @param observer the {@link com.briridor.virtuososdk.client.Observers.IEngineObserver} to be removed
     */
    public final void removeEngineObserver(IEngineObserver observer) {
        if (observer == null)
            return;
        synchronized (engineLock) {
		    engineObservers.remove(observer);
        }
    }

    /**
     * Unregisters the observer from each observer type it implements.
     */
    public void removeObserver(IObserver observer) {
        // An observer implementing several interfaces is removed from each matching list; null
        // matches none.
        if (observer instanceof IQueueObserver)
            removeQueueObserver((IQueueObserver) observer);
        if (observer instanceof IEngineObserver)
            removeEngineObserver((IEngineObserver) observer);
        if (observer instanceof IBackplaneObserver)
            removeBackplaneObserver((IBackplaneObserver) observer);
        if (observer instanceof IConnectivityObserver)
            removeConnectivityObserver((IConnectivityObserver) observer);
    }

    public final void removeQueueObserver(IQueueObserver observer) {
        if (observer == null)
            return;
	    synchronized (queueLock)
        {
            queueObservers.remove(observer);
        }
    }

    /**
     * Stores the flags as a decimal string under sdkfeatureflags, which the registry listener
     * reads back.
     */
    public final void applyFeatureFlags(int flags) {
        // cache flags
		preferences.putSetting("sdkfeatureflags", "" + flags);

        // Only a mismatch between bit 2 and the current secure setting triggers a change, and
        // secure is forced on when a port is set and the backplane settings are enabled. Example:
        // flags 0 while secure, with port 443 and enabled, keeps secure true but still calls
        // reset.
        boolean reset = backplane.getSettings2().isSecure() != ((flags & 2) == 2);
        if (reset) {
            boolean secure = ((flags & 2) == 2);
            if (!secure && backplane.getSettings2().getPort() != 0 && backplane.getSettings2().isEnabled())
                secure = true;
            backplane.getSettings2().setSecure(secure).reset();
        }
    }

    /**
     * Starts or updates the connection to the Backplane service.
     * <p>
     * Changed credentials, user or URL reset the queue and the stored backplane state first.
	 *
     * @param url        the base URL to a Backplane instance
     * @param userId     the ID of the user; must not be empty
     * @param deviceId   the ID handed to the backplane settings for the device
     * @param publicKey  the public key
     * @param privateKey the private key
	 * @param observer   observer to receive the push registration result
     */
    public void startup(URL url, String userId, String deviceId, String publicKey, String privateKey, IPushRegistrationObserver observer)
    {
        // Both checks run before any stored state is read, so invalid arguments change nothing.
        if (url == null)
            throw new IllegalArgumentException("Startup requires a backplane URL");

        if (TextUtils.isEmpty(userId))
            throw new IllegalArgumentException("Startup requires a user id");

        // status selects where the previous keys come from: the backplane settings for non-zero
        // values, and the lpublic and lprivate preferences for 0.
        int status = backplane.getDeviceCount();
        String lastUserId = backplane.getSettings2().getApiKey();
        String serverUrl = backplane.getSettings2().getServerUrl() != null ? backplane.getSettings2().getServerUrl().toString() : null;
        boolean setup;
        boolean updateCredentials;
        boolean updateConfig;
        if (status != 0) {
            String lastPublicKey = backplane.getSettings2().getBaseUrl();
            String lastPrivateKey = backplane.getSettings2().getPath();
            // Status 4 clears the stored version, also clears the path when a push provider is
            // configured, and forces a fresh setup.
            if (status == 4) {
                backplane.getSettings2().setVersion(0).reset();
                if (Common.getPushConfig().getProvider() != 0)
                    backplane.getSettings2().setPath(null).reset();
                setup = true;
            }
            else {
                setup = false;
            }
            // A key counts as changed only when a previous key exists and the new one is empty or
            // different. A change in either key also marks the credentials to be saved.
            updateConfig = !TextUtils.isEmpty(lastPublicKey) && (TextUtils.isEmpty(publicKey) || !publicKey.equals(lastPublicKey));
            updateCredentials = updateConfig;
            if (!TextUtils.isEmpty(lastPrivateKey) && (TextUtils.isEmpty(privateKey) || !privateKey.equals(lastPrivateKey))) {
                updateConfig = true;
                updateCredentials = true;
            }
        }
        else {
            String lastPublicKey = preferences.getSetting("lpublic");
            String lastPrivateKey = preferences.getSetting("lprivate");
            // With no stored keys at all, the first call saves the given keys without resetting
            // configuration.
            if (TextUtils.isEmpty(lastPublicKey) && TextUtils.isEmpty(lastPrivateKey)) {
                updateConfig = false;
                updateCredentials = true;
            }
            else {
                // A matching private key keeps updateCredentials equal to updateConfig; a missing
                // or different private key forces both. Example: stored and given keys that are
                // all equal give both false.
                updateConfig = TextUtils.isEmpty(publicKey) || !publicKey.equals(lastPublicKey);
                if (!TextUtils.isEmpty(privateKey) && privateKey.equals(lastPrivateKey)) {
                    updateCredentials = updateConfig;
                }
                else {
                    updateConfig = true;
                    updateCredentials = true;
                }
            }
            setup = true;
        }

        // A user id different from the one stored as the API key, or a different server URL, also
        // forces a reset, in either status branch.
        if (!TextUtils.isEmpty(lastUserId) && (TextUtils.isEmpty(userId) || !userId.equals(lastUserId)))
            updateConfig = true;
        if (!TextUtils.isEmpty(serverUrl) && url != null && !serverUrl.equals(url.toString()))
            updateConfig = true;

        // already running with unchanged configuration
        if (status == 1 && !updateConfig)
            return;

		// if credentials change then reset the system!
		if (updateConfig)
		{
            // The reset clears the queue configuration, backplane cache and version, pending
            // events, used cell quota and minimum interval, then forces setup.
            assetManager.configureQueue(true, false);
			backplane.getSettings2().enableCache().setVersion(-2).reset();
			queueManager.clearEvents();
			preferences.putSetting("cell_quota_used", "0");
			backplane.getSettings2().setMinInterval(-1).reset();
			setup = true;
		}
		// The values are written even when nothing changed. The mapping is deviceId to setToken,
		// userId to setSecret, privateKey to setHost and publicKey to setUser.
		backplane.getSettings2().setBaseUrl(url).
				setToken(deviceId).setSecret(userId).setHost(privateKey).setUser(publicKey).
				enableLogging().reset();

        boolean saveCredentials = false;
		try {
            // A BackplaneException is logged and swallowed; the keys are then not saved, so
            // lpublic and lprivate keep their earlier values.
            backplane.startup(setup);
            saveCredentials = updateCredentials;
        } catch (BackplaneException e) {
            CnCLogger.Log.error("Exception on Start", e);
        }
		// update config now that we are processing
		if (saveCredentials)
		{
            preferences.putSetting("lprivate", privateKey);
            preferences.putSetting("lpublic", publicKey);
		}
        pushRegistry.registerObserver(observer);
    }

    /**
     * @return the storage used, as reported by the asset manager
     */
    public double getStorageUsed()
    {
        return assetManager.getStorageUsed();
    }

    /**
     * Will unregister the various broadcast receivers.
     */
    public final void unregisterReceivers() {
        try
        {
            // A failed unregister is logged, and the handler is still removed from the dispatcher
            // afterwards.
            queueContentObserver.unregister();
        }
        catch (Exception ex)
        {
            CnCLogger.Log.warn("Exception on unregister co. Was onResume called?", ex);
        }
        broadcastHandler.unregisterMessageHandler(clientMessageHandler);
    }

    /**
     * State 0 calls onAvailable, 1 calls onLost and 2 calls onCapabilitiesChanged; any other value
     * is ignored for every observer.
     */
    public void notifyConnectivityChange(int state, INetworkCapabilities capabilities) {
        synchronized (connectivityLock) {
            for (IConnectivityObserver temp : connectivityObservers) {
                switch (state) {
                    case 0:
                        temp.onAvailable(capabilities);
                        break;
                    case 1:
                        temp.onLost(capabilities);
                        break;
                    case 2:
                        temp.onCapabilitiesChanged(capabilities);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public double getCellQuotaUsed()
    {
        // Converts the stored byte count to megabytes.
        return CommonUtil.bytesToMb(CommonUtil.getCellQuotaUsed(preferences));
    }

    public final void addBackplaneObserver(IBackplaneObserver observer) {
        if (observer == null)
            return;
	    synchronized (backplaneLock)
        {
		    // Adding is idempotent: an observer already present is not added twice.
		    if (!backplaneObservers.contains(observer))
			    backplaneObservers.add(observer);
	    }
    }

    public final void addConnectivityObserver(IConnectivityObserver observer) {
        if (observer == null)
            return;
	    synchronized (connectivityLock) {
		    // The listener is attached when the list goes from empty to one entry, including after
		    // onPause has cleared it.
		    if (!connectivityObservers.contains(observer)) {
		        connectivityObservers.add(observer);
		        // start listening with the first observer
		        if (connectivityObservers.size() == 1)
                    connectivityMonitor.addConnectivityListener(connectivityListener);
            }
	    }
    }

    public final void addEngineObserver(IEngineObserver observer) {
        if (observer == null)
            return;
	    synchronized (engineLock)
        {
		    if (!engineObservers.contains(observer))
			    engineObservers.add(observer);
	    }
    }

    /**
     * Registers the observer for each observer type it implements.
     */
    public void addObserver(IObserver observer) {
        // Each interface the observer implements gets its own registration; null matches none.
        if (observer instanceof IQueueObserver)
            addQueueObserver((IQueueObserver) observer);
        if (observer instanceof IEngineObserver)
            addEngineObserver((IEngineObserver) observer);
        if (observer instanceof IBackplaneObserver)
            addBackplaneObserver((IBackplaneObserver) observer);
        if (observer instanceof IConnectivityObserver)
            addConnectivityObserver((IConnectivityObserver) observer);
    }

    public final void addQueueObserver(IQueueObserver observer) {
        if (observer == null)
            return;
	    synchronized (queueLock)
        {
		    if (!queueObservers.contains(observer))
			    queueObservers.add(observer);
	    }
    }

    /**
     * @return the usable available storage in megabytes, or -1 without storage statistics
     */
    public double getAvailableStorage() {
        StorageTracker stats = this.cacheStats;
        if (stats == null)
            return -1;
        // Refreshes the statistics before converting the usable byte count to megabytes.
        stats.refreshStorageInfo();
        return CommonUtil.bytesToMb(cacheStats.getUsableAvailable());
    }

    public boolean hasCellQuota() {
	    return CommonUtil.hasRemainingQuota(settings, preferences);
    }

	/**
	 * Checks whether the SDK service is among the running services.
	 *
	 * @return true if the SDK service is running, false if not
	 */
    public final boolean isServiceRunning() {

        try {
            // Scans all running services with no count limit and matches any class whose name ends
            // with VirtuosoService. Any exception is logged and treated as not running.
            for (ActivityManager.RunningServiceInfo service : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE))
            {
                if (service.service.getClassName().endsWith("VirtuosoService"))
                    return true;
            }

        } catch (Exception ex) {
            CnCLogger.Log.warn("Exception handled while trying to check for service process running: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Helper method to cleanup observer lists
     */
    public final void clearObservers() {
        // Each list is cleared under its own lock, one after another, so each clear waits for any
        // dispatch already in progress on that list.
        synchronized (queueLock)
        {
            queueObservers.clear();
        }
        synchronized (engineLock)
        {
            engineObservers.clear();
        }
        synchronized (backplaneLock)
        {
            backplaneObservers.clear();
        }
        synchronized (connectivityLock) {
            connectivityObservers.clear();
        }
    }

    /**
     * Checks if there is enough storage to allow for downloads
     *
     * @return true if there is enough space available, or there are no storage statistics
     */
    public boolean isStorageReady() {
        StorageTracker stats = this.cacheStats;
        if (stats == null)
            return true;
	    return CommonUtil.hasDiskSpace(stats);
    }

    /**
     * Forwards any change under the queue's content URI, descendants included, to every queue
     * observer as queueChanged, without detail about what changed.
     */
    public class VirtuosoQueueContentObserver extends ContentObserver {

        public VirtuosoQueueContentObserver() {
            // No Handler is given, so onChange is not posted to a particular looper.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Routes the one-argument form into the two-argument one, so both delivery paths
            // notify observers.
            this.onChange(selfChange, null);
        }


        @Override
        public void onChange(boolean selfChange, Uri uri) {
            synchronized (queueLock)
            {
                for (IQueueObserver temp : queueObservers) {
                    temp.queueChanged();
                }
            }
        }

        public void register() {
            // Watches the asset queue's content URI and its descendants; the cast requires
            // assetManager's queue to be an AssetQueue.
            context.getContentResolver().registerContentObserver(((AssetQueue)assetManager.getQueue()).getContentUri(), true, this);
        }

        public void unregister() {
            context.getContentResolver().unregisterContentObserver(this);
        }
    }

    /**
     * Broadcast receiver reacting to system time and time zone changes.
     */
    public static final class SystemBroadcastReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String intentAction = intent.getAction();
            if (intentAction == null) {
                CnCLogger.Log.error("VirtuosoService-SystemApiReceiver onReceive(): null action");
                return;
            }

            if (intentAction.equals(Intent.ACTION_TIME_CHANGED) ||
                    intentAction.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                    CnCLogger.Log.debug("VirtuosoService-SystemApiReceiver got action [" + intentAction + "]");
                // Initializes CommonUtil with the application context before reaching the DI
                // module, so the call below does not depend on a constructed instance.
                CommonUtil.initialize(ctx.getApplicationContext());
                // A time or time zone change marks the clock manager's time as stale.
                CommonUtil.getDiModule().getClockManager().markStale();
            }
        }

    }


    /**
     * Receiver for engine broadcasts that forwards each non-null intent to the static message
     * handler.
     */
    public static final class ClientMessageReceiver extends BroadcastReceiver {

        public ClientMessageReceiver() {
            if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                CnCLogger.Log.debug("Instantiatiating");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                    CnCLogger.Log.debug("received message, intent is null - returning");
                return;
            }
            if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                CnCLogger.Log.verbose("received message");
            // goAsync passes the pending result to the dispatcher, so broadcast handling can
            // complete after onReceive returns.
            getMessageHandler().onReceive(context, intent, goAsync());
        }
    }
}
