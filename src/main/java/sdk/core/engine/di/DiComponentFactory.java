package sdk.core.engine.di;

import android.content.Context;

import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.manager.VirtuosoBaseWorker;
import com.briridor.virtuososdk.service.VirtuosoClientHTTPService;
import com.briridor.virtuososdk.service.VirtuosoService;

import javax.inject.Provider;

import app.asset.manifest.ManifestBuilderCallback;
import app.asset.manifest.ManifestWriterFactory;
import app.asset.storage.StorageTracker;
import app.asset.storage.SyncedClock;
import app.asset.storage.SyncedClockFactory;
import app.backplane.store.BackplaneEventStoreFactory;
import app.backplane.store.BackplaneSettingsFactory;
import app.backplane.store.CacheSettingsFactory;
import app.backplane.store.ContentRegistryFactory;
import app.download.api.AdManagerOps;
import app.download.api.AssetTaskHandler;
import app.download.api.BackplaneSettingsBuilder;
import app.download.api.ClientSettings;
import app.download.api.ConfigRegistry;
import app.download.api.PlaybackController;
import app.download.api.PlaybackTimer;
import app.download.api.SegmentedAssetManager;
import app.download.api.VirtuosoEventQueue;
import app.download.api.playlist.PlaylistManager;
import app.download.cleanup.ParseManager;
import app.download.cleanup.ParseManagerClient;
import app.download.cleanup.ParseManagerFactory;
import app.download.push.PushRegistrar;
import app.filewatch.ConnectivityMonitorFactory;
import app.filewatch.NetworkMonitor;
import app.filewatch.PowerMonitor;
import app.filewatch.StateSource;
import app.playlist.PlaylistFactory;
import app.proxy.ClientServiceFactory;
import app.proxy.HttpServiceInjector;
import app.proxy.VirtuosoServiceInjector;
import app.proxy.backplane.BackplaneFactory;
import app.proxy.backplane.BackplaneImpl;
import app.push.registration.BackplaneSyncManagerFactory;
import app.push.registration.PushRegistrationManagerFactory;

/**
 * Builds the SDK's object graph from a {@link DiModule}: one shared instance of each store,
 * made on first use through the stores' factories.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class DiComponentFactory implements DiComponent {

    public static final class Builder {
        public DiModule diModule;

        public Builder diModule(DiModule diModule) {
            this.diModule = diModule;
            return this;
        }

        public DiComponent build() {
            if (diModule == null)
                throw new IllegalStateException(DiModule.class.getCanonicalName() + " must be set");
            return new DiComponentFactory(diModule);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Makes its instance on the first get() and hands the same one out afterwards.
     */
    public static final class Shared implements Provider {
        public final Provider factory;
        public Object instance;

        public Shared(Provider factory) {
            this.factory = factory;
        }

        @Override
        public synchronized Object get() {
            if (instance == null)
                instance = factory.get();
            return instance;
        }
    }

    public final Provider contextProvider;
    public final Provider authorityProvider;
    public final Provider configRegistryProvider;
    public final Provider settingsProvider;
    public final Provider clockProvider;
    public final Provider backplaneSettingsProvider;
    public final Provider eventQueueProvider;
    // The ad manager and the ad callbacks of an asset have no implementation in the tree yet
    // (README), so these stay empty.
    public final Provider adManagerProvider = () -> null;
    public final Provider adCallbacksProvider = () -> null;
    // New segmented files go to the parse manager through its client, which hands the caller's
    // observers their results; the parse manager needs the asset store that receives this
    // callback, so it is fetched when the first file is ready.
    public final Provider segmentedFileCallbackProvider = () -> new ParseManagerClient(() -> (ParseManager) this.taskHandlerProvider.get());
    public final Provider playlistManagerProvider;
    public final Provider assetManagerProvider;
    public final Provider manifestCallbackProvider;
    public Provider taskHandlerProvider;
    public final Provider networkMonitorProvider;
    public final Provider stateSourceProvider;
    public final Provider storageTrackerProvider;
    public final Provider backplaneProvider;
    public final Provider pushRegistrarProvider;
    public final Provider cacheControllerProvider;

    public DiComponentFactory(final DiModule module) {
        contextProvider = module::provideContext;
        authorityProvider = new Shared(module::provideAuthority);
        configRegistryProvider = new Shared(ContentRegistryFactory.create(contextProvider, authorityProvider));
        settingsProvider = new Shared(CacheSettingsFactory.create(contextProvider, authorityProvider, configRegistryProvider));
        clockProvider = new Shared(SyncedClockFactory.create(contextProvider, authorityProvider, configRegistryProvider));
        backplaneSettingsProvider = new Shared(BackplaneSettingsFactory.create(contextProvider, authorityProvider, clockProvider));
        eventQueueProvider = new Shared(BackplaneEventStoreFactory.create(contextProvider, authorityProvider, backplaneSettingsProvider, configRegistryProvider));
        playlistManagerProvider = new Shared(PlaylistFactory.create(contextProvider, authorityProvider, segmentedFileCallbackProvider, clockProvider));
        assetManagerProvider = new Shared(BackplaneFactory.create(contextProvider, authorityProvider, settingsProvider, backplaneSettingsProvider,
                configRegistryProvider, eventQueueProvider, segmentedFileCallbackProvider, adManagerProvider, playlistManagerProvider, clockProvider));
        manifestCallbackProvider = new Shared(ManifestWriterFactory.create(contextProvider, authorityProvider, settingsProvider, assetManagerProvider,
                adCallbacksProvider, eventQueueProvider));
        taskHandlerProvider = new Shared(ParseManagerFactory.create(contextProvider, authorityProvider, manifestCallbackProvider));
        networkMonitorProvider = new Shared(ConnectivityMonitorFactory.create(contextProvider));
        stateSourceProvider = new Shared(() -> new PowerMonitor(getContext()));
        storageTrackerProvider = new Shared(() -> new StorageTracker(null, getContext(), getConfigRegistry(), getSettings(), getAssetManager()));
        backplaneProvider = new Shared(() -> new BackplaneImpl(getContext(), getAuthority(), getBackplaneSettings()));
        pushRegistrarProvider = new Shared(PushRegistrationManagerFactory.create(contextProvider, backplaneSettingsProvider));
        cacheControllerProvider = new Shared(BackplaneSyncManagerFactory.create(contextProvider, authorityProvider, backplaneSettingsProvider,
                configRegistryProvider, eventQueueProvider, clockProvider));
    }

    @Override
    public void inject(VirtuosoContentBox contentBox) {
        contentBox.authority = getAuthority();
        contentBox.queueManager = getEventQueue();
        contentBox.assetManager = getAssetManager();
        contentBox.backplane = (BackplaneImpl) backplaneProvider.get();
        contentBox.preferences = getConfigRegistry();
        contentBox.settings = getSettings();
        contentBox.powerManager = (StateSource) stateSourceProvider.get();
        contentBox.networkMonitor = getPlaybackTimer();
        contentBox.connectivityMonitor = getNetworkMonitor();
        contentBox.cacheStats = (StorageTracker) storageTrackerProvider.get();
        contentBox.pushRegistry = getPushRegistrar();
    }

    @Override
    public void inject(VirtuosoBaseWorker worker) {
        worker.appContext = getContext();
        worker.sessionManager = getPlaybackTimer();
        worker.contentStore = getSettings();
        worker.authority = getAuthority();
        worker.contentManager = getAssetManager();
        worker.integrityHelper = getConfigRegistry();
        worker.sdkRegistry = getBackplaneSettings();
        worker.settings = (ManifestBuilderCallback) manifestCallbackProvider.get();
    }

    @Override
    public void inject(VirtuosoService service) {
        VirtuosoServiceInjector.setAppSettings(service, getSettings());
        VirtuosoServiceInjector.setFileRegistry(service, getBackplaneSettings());
        VirtuosoServiceInjector.setDownloadManager(service, getEventQueue());
        VirtuosoServiceInjector.setTaskQueue(service, (AssetTaskHandler) taskHandlerProvider.get());
        VirtuosoServiceInjector.setEngine(service, getAssetManager());
        VirtuosoServiceInjector.setServiceRegistry(service, getPlaylistManager());
        VirtuosoServiceInjector.setDataStore(service, getPlaybackTimer());
        VirtuosoServiceInjector.setNetworkMonitor(service, (StateSource) stateSourceProvider.get());
        VirtuosoServiceInjector.setPreferenceStore(service, getNetworkMonitor());
        VirtuosoServiceInjector.setPathResolver(service, getConfigRegistry());
        VirtuosoServiceInjector.setStorageTracker(service, (StorageTracker) storageTrackerProvider.get());
    }

    @Override
    public void inject(VirtuosoClientHTTPService service) {
        HttpServiceInjector.setContext(service, getContext());
        HttpServiceInjector.setPrimaryEngine(service, ClientServiceFactory.createProxyServer(getAssetManager(), getContext(), getPlaybackTimer(),
                getSettings(), getConfigRegistry(), getEventQueue(), getAdManagerOps(), getPlaylistManager()));
        HttpServiceInjector.setBackupEngine(service, ClientServiceFactory.createProxyServer(getAssetManager(), getContext(), getPlaybackTimer(),
                getSettings(), getConfigRegistry(), getEventQueue(), getAdManagerOps(), getPlaylistManager()));
    }

    @Override
    public Context getContext() {
        return (Context) contextProvider.get();
    }

    @Override
    public String getAuthority() {
        return (String) authorityProvider.get();
    }

    @Override
    public ClientSettings getSettings() {
        return (ClientSettings) settingsProvider.get();
    }

    @Override
    public ConfigRegistry getConfigRegistry() {
        return (ConfigRegistry) configRegistryProvider.get();
    }

    @Override
    public BackplaneSettingsBuilder getBackplaneSettings() {
        return (BackplaneSettingsBuilder) backplaneSettingsProvider.get();
    }

    @Override
    public PlaybackTimer getPlaybackTimer() {
        return (PlaybackTimer) clockProvider.get();
    }

    @Override
    public SyncedClock getClockManager() {
        return (SyncedClock) clockProvider.get();
    }

    @Override
    public SegmentedAssetManager getAssetManager() {
        return (SegmentedAssetManager) assetManagerProvider.get();
    }

    @Override
    public PlaylistManager getPlaylistManager() {
        return (PlaylistManager) playlistManagerProvider.get();
    }

    @Override
    public VirtuosoEventQueue getEventQueue() {
        return (VirtuosoEventQueue) eventQueueProvider.get();
    }

    @Override
    public AdManagerOps getAdManagerOps() {
        return (AdManagerOps) adManagerProvider.get();
    }

    @Override
    public PushRegistrar getPushRegistrar() {
        return (PushRegistrar) pushRegistrarProvider.get();
    }

    @Override
    public PlaybackController getCacheController() {
        return (PlaybackController) cacheControllerProvider.get();
    }

    @Override
    public NetworkMonitor getNetworkMonitor() {
        return (NetworkMonitor) networkMonitorProvider.get();
    }
}
