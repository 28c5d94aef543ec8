package com.briridor.virtuososdk.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.briridor.virtuososdk.client.IBackplaneDevice;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.asset.storage.StorageTracker;
import app.backplane.DeregisterDeviceRequest;
import app.backplane.RegisterRequest;
import app.backplane.SyncRequest;
import app.backplane.ValidateRequest;
import app.download.api.AssetTaskHandler;
import app.download.api.BackplaneSettingsBuilder;
import app.download.api.ClientSettings;
import app.download.api.ConfigRegistry;
import app.download.api.PlaybackTimer;
import app.download.api.SegmentedAssetManager;
import app.download.api.VirtuosoEventQueue;
import app.download.api.playlist.PlaylistManager;
import app.download.cleanup.DeletionManager;
import app.filewatch.NetworkMonitor;
import app.filewatch.StateSource;
import app.media.engine.ipc.IRemoteService;
import app.proxy.ForegroundNotificationReceiver;
import download.engine.DownloadEngine;

/**
 * The SDK's download service. It runs in the foreground with the notification that the service
 * starter attached, runs the download engine and hands out its binder, and takes the SDK's broadcasts
 * through {@link ServiceMessageReceiver}: backplane start-up, deregistration and sync requests go to
 * the backplane, and a finished registration is reported to the client.
 */
public class VirtuosoService extends Service {

    public static final int NOTIFICATION_ID = 1;

    public static final BroadcastReceiverMessageHandler broadcastHandler = new BroadcastReceiverMessageHandler();

    public ClientSettings appSettings;
    public BackplaneSettingsBuilder fileRegistry;
    public VirtuosoEventQueue downloadManager;
    public AssetTaskHandler taskQueue;
    public SegmentedAssetManager engine;
    public PlaylistManager serviceRegistry;
    public PlaybackTimer dataStore;
    public StateSource networkMonitor;
    public NetworkMonitor preferenceStore;
    public ConfigRegistry pathResolver;
    public StorageTracker storageTracker;
    public DownloadEngine downloadEngine;
    public DeletionManager deletionManager;

    /**
     * The engine's binder: its state and throughput, and the pause and resume of downloads.
     */
    public final IRemoteService.Stub binder = new IRemoteService.Stub() {
        @Override
        public int state() {
            return downloadEngine.state();
        }

        @Override
        public double getOverallThroughput() {
            return downloadEngine.getDownloadMeter().resetDefaults();
        }

        @Override
        public double getCurrentThroughput() {
            return downloadEngine.getSpeedMeter().resetDefaults();
        }

        @Override
        public double getWindowedThroughput() {
            return downloadEngine.getStallMeter().resetDefaults();
        }

        @Override
        public void pauseDownloads() {
            downloadEngine.requestPause();
        }

        @Override
        public void resumeDownloads() {
            downloadEngine.queueResume();
        }
    };

    public final BroadcastReceiverMessageHandler.BaseBroadcastHandler messageHandler =
            new BroadcastReceiverMessageHandler.BaseBroadcastHandler(this, ServiceMessageReceiver.class) {
        @Override
        public void handleMessage(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            if (action.equals("virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE"))
                showNotification(ForegroundNotificationReceiver.getForegroundNotification(intent));
            else if (action.endsWith(".virtuoso.intent.action.BACKPLANE_STARTUP_REQUEST")) {
                // A first start or a changed configuration registers the device; otherwise the
                // registration is validated.
                if (extras.getBoolean("download_enabled"))
                    new RegisterRequest(true, false).sendRequest(context, extras);
                else
                    new ValidateRequest().sendRequest(context, extras);
            }
            else if (action.endsWith(".virtuoso.intent.action.BACKPLANE_DEREGISTER_REQUEST"))
                new RegisterRequest(false, false).sendRequest(context, extras);
            else if (action.endsWith(".virtuoso.intent.action.ACTION_DEREGISTER_DEVICE_REQUEST")) {
                IBackplaneDevice device = extras.getParcelable("backplane_device");
                if (device != null)
                    new DeregisterDeviceRequest(device.getDeviceId()).sendRequest(context, extras);
            }
            else if (action.endsWith(".virtuoso.intent.action.BACKPLANE_REGISTRATION_COMPLETE"))
                CommonUtil.BroadcastUtil.sendBroadcastWithExtras(CommonUtil.getClientPackage(context) + ".virtuoso.intent.action.DEVICE_REGISTRATION",
                        extras, VirtuosoContentBox.ClientMessageReceiver.class);
            else if (action.endsWith(".virtuoso.intent.action.BACKPLANE_SYNC_DEVICE"))
                new SyncRequest(downloadManager).sendRequest(context, extras);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        CommonUtil.initialize(getApplicationContext());
        CommonUtil.getDiComponent().inject(this);
        String prefix = CommonUtil.getClientPackage(this) + ".virtuoso.intent.action.";
        messageHandler.registerIntent(new Intent("virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE"),
                new Intent(prefix + "BACKPLANE_STARTUP_REQUEST"),
                new Intent(prefix + "BACKPLANE_DEREGISTER_REQUEST"),
                new Intent(prefix + "ACTION_DEREGISTER_DEVICE_REQUEST"),
                new Intent(prefix + "BACKPLANE_REGISTRATION_COMPLETE"),
                new Intent(prefix + "BACKPLANE_SYNC_DEVICE"));
        broadcastHandler.registerMessageHandler(messageHandler);
        // The service runs the download engine: it follows connectivity and power, and pause()
        // initialises it. The deletion manager removes what is marked for deletion.
        downloadEngine = new DownloadEngine(this, CommonUtil.getClientPackage(this), new ServiceDownloadListener(this, engine, pathResolver),
                new ServiceEngineMonitor(appSettings, pathResolver, engine, storageTracker), networkMonitor, appSettings,
                fileRegistry, pathResolver, downloadManager, engine);
        preferenceStore.addConnectivityListener(downloadEngine);
        networkMonitor.addListener(downloadEngine);
        downloadEngine.pause();
        deletionManager = new DeletionManager(this, CommonUtil.getClientPackage(this), downloadManager);
        deletionManager.registerObserver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showNotification(ForegroundNotificationReceiver.getForegroundNotification(intent));
        return START_STICKY;
    }

    public void showNotification(Notification notification) {
        if (notification != null)
            startForeground(NOTIFICATION_ID, notification);
        else
            CnCLogger.Log.warn("VirtuosoService started without a foreground notification");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        broadcastHandler.unregisterMessageHandler(messageHandler);
        deletionManager.getBandwidthFactor();
        preferenceStore.removeConnectivityListener(downloadEngine);
        networkMonitor.removeListener(downloadEngine);
        super.onDestroy();
    }

    /**
     * Receives the broadcasts that the SDK addresses to the service.
     */
    public static final class ServiceMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcastHandler.onReceive(context, intent, goAsync());
        }
    }
}
