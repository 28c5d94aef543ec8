package app.proxy.backplane;

import android.content.Context;

import app.download.api.AdManagerOps;
import app.download.api.BackplaneSettingsBuilder;
import app.download.api.ClientSettings;
import app.download.api.ConfigRegistry;
import app.download.api.PlaybackTimer;
import app.download.api.SegmentedFileCallback;
import app.download.api.VirtuosoEventQueue;
import app.download.api.playlist.PlaylistManager;

/**
 * Provider that creates {@link AssetStore} instances from the injected providers.
 */
public final class BackplaneFactory implements l.a.a<AssetStore> {

    /**
     * The field names do not match the types they yield; for example, storeProvider yields
     * ClientSettings. Go by the type.
     */
    public final l.a.a<Context> contextProvider;
    public final l.a.a<String> stringProvider;
    public final l.a.a<ClientSettings> storeProvider;
    public final l.a.a<BackplaneSettingsBuilder> settingsProvider;
    public final l.a.a<ConfigRegistry> serviceProvider;
    public final l.a.a<VirtuosoEventQueue> cacheProvider;
    public final l.a.a<SegmentedFileCallback> executorProvider;
    public final l.a.a<AdManagerOps> resolverProvider;
    public final l.a.a<PlaylistManager> clockProvider;
    public final l.a.a<PlaybackTimer> configProvider;

    public BackplaneFactory(l.a.a<Context> contextProvider, l.a.a<String> stringProvider, l.a.a<ClientSettings> storeProvider,
                     l.a.a<BackplaneSettingsBuilder> settingsProvider, l.a.a<ConfigRegistry> serviceProvider,
                     l.a.a<VirtuosoEventQueue> cacheProvider, l.a.a<SegmentedFileCallback> executorProvider,
                     l.a.a<AdManagerOps> resolverProvider, l.a.a<PlaylistManager> clockProvider,
                     l.a.a<PlaybackTimer> configProvider) {
        // Providers are stored as given and nothing is resolved here, so a null provider only
        // fails later in get().
        this.contextProvider = contextProvider;
        this.stringProvider = stringProvider;
        this.storeProvider = storeProvider;
        this.settingsProvider = settingsProvider;
        this.serviceProvider = serviceProvider;
        this.cacheProvider = cacheProvider;
        this.executorProvider = executorProvider;
        this.resolverProvider = resolverProvider;
        this.clockProvider = clockProvider;
        this.configProvider = configProvider;
    }

    /**
     * Static factory equivalent to the constructor.
     */
    public static BackplaneFactory create(l.a.a<Context> contextProvider, l.a.a<String> stringProvider, l.a.a<ClientSettings> storeProvider,
                                   l.a.a<BackplaneSettingsBuilder> settingsProvider, l.a.a<ConfigRegistry> serviceProvider,
                                   l.a.a<VirtuosoEventQueue> cacheProvider, l.a.a<SegmentedFileCallback> executorProvider,
                                   l.a.a<AdManagerOps> resolverProvider, l.a.a<PlaylistManager> clockProvider,
                                   l.a.a<PlaybackTimer> configProvider) {
        return new BackplaneFactory(contextProvider, stringProvider, storeProvider, settingsProvider, serviceProvider, cacheProvider, executorProvider,
                resolverProvider, clockProvider, configProvider);
    }

    @Override
    public AssetStore get() {
        // Every call builds a new AssetStore and calls get() once on each provider, in the order
        // of the AssetStore parameters. Nothing is cached.
        return new AssetStore(contextProvider.get(), stringProvider.get(), storeProvider.get(), settingsProvider.get(), serviceProvider.get(),
                cacheProvider.get(), executorProvider.get(), resolverProvider.get(), clockProvider.get(), configProvider.get());
    }
}
