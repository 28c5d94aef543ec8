/*
 * Assigns each dependency directly into the matching field of a VirtuosoService, one static setter
 * per field. Nothing is checked or copied, so the service uses exactly the objects passed in. Each
 * setter replaces only its own field.
 */
package app.proxy;

import com.briridor.virtuososdk.service.VirtuosoService;

import app.asset.storage.StorageTracker;
import app.download.api.AssetTaskHandler;
import app.download.api.BackplaneSettingsBuilder;
import app.download.api.ClientSettings;
import app.download.api.ConfigRegistry;
import app.download.api.PlaybackTimer;
import app.download.api.SegmentedAssetManager;
import app.download.api.VirtuosoEventQueue;
import app.download.api.playlist.PlaylistManager;
import app.filewatch.NetworkMonitor;
import app.filewatch.StateSource;

public final class VirtuosoServiceInjector {

    public static void setAppSettings(VirtuosoService service, ClientSettings settings) {
        service.appSettings = settings;
    }

    public static void setFileRegistry(VirtuosoService service, BackplaneSettingsBuilder registry) {
        service.fileRegistry = registry;
    }

    public static void setDownloadManager(VirtuosoService service, VirtuosoEventQueue queue) {
        service.downloadManager = queue;
    }

    public static void setTaskQueue(VirtuosoService service, AssetTaskHandler taskQueue) {
        service.taskQueue = taskQueue;
    }

    public static void setEngine(VirtuosoService service, SegmentedAssetManager engine) {
        service.engine = engine;
    }

    public static void setServiceRegistry(VirtuosoService service, PlaylistManager registry) {
        service.serviceRegistry = registry;
    }

    public static void setDataStore(VirtuosoService service, PlaybackTimer store) {
        service.dataStore = store;
    }

    /**
     * This setter takes a StateSource for networkMonitor, while setPreferenceStore takes a
     * NetworkMonitor; each must be passed the type its signature names.
     */
    public static void setNetworkMonitor(VirtuosoService service, StateSource monitor) {
        service.networkMonitor = monitor;
    }

    public static void setPreferenceStore(VirtuosoService service, NetworkMonitor prefStore) {
        service.preferenceStore = prefStore;
    }

    public static void setPathResolver(VirtuosoService service, ConfigRegistry paths) {
        service.pathResolver = paths;
    }

    /**
     * The service receives the tracker as given, so the figures it reads are whatever the
     * tracker's last update computed.
     */
    public static void setStorageTracker(VirtuosoService service, StorageTracker tracker) {
        service.storageTracker = tracker;
    }
}
