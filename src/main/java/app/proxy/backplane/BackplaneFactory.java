/*
 * Builds AssetStore instances for dependency injection: it holds ten javax.inject providers and,
 * on each get(), asks every one of them for a value and passes the results straight into a new
 * AssetStore. The constructor and the static create method only store the providers, so nothing is
 * resolved until get() runs. Each get() call constructs a separate AssetStore; whether its
 * dependencies are shared depends on what the injected providers return.
 */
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
public final class BackplaneFactory implements javax.inject.Provider<AssetStore> {

    /**
     * Each provider feeds the AssetStore constructor argument matching its type parameter,
     * whatever the field is called; for example storeProvider supplies the ClientSettings argument
     * and clockProvider the PlaylistManager.
     */
    public final javax.inject.Provider<Context> contextProvider;
    public final javax.inject.Provider<String> stringProvider;
    public final javax.inject.Provider<ClientSettings> storeProvider;
    public final javax.inject.Provider<BackplaneSettingsBuilder> settingsProvider;
    public final javax.inject.Provider<ConfigRegistry> serviceProvider;
    public final javax.inject.Provider<VirtuosoEventQueue> cacheProvider;
    public final javax.inject.Provider<SegmentedFileCallback> executorProvider;
    public final javax.inject.Provider<AdManagerOps> resolverProvider;
    public final javax.inject.Provider<PlaylistManager> clockProvider;
    public final javax.inject.Provider<PlaybackTimer> configProvider;

    public BackplaneFactory(javax.inject.Provider<Context> contextProvider, javax.inject.Provider<String> stringProvider, javax.inject.Provider<ClientSettings> storeProvider,
                     javax.inject.Provider<BackplaneSettingsBuilder> settingsProvider, javax.inject.Provider<ConfigRegistry> serviceProvider,
                     javax.inject.Provider<VirtuosoEventQueue> cacheProvider, javax.inject.Provider<SegmentedFileCallback> executorProvider,
                     javax.inject.Provider<AdManagerOps> resolverProvider, javax.inject.Provider<PlaylistManager> clockProvider,
                     javax.inject.Provider<PlaybackTimer> configProvider) {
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
     * Static factory equal to calling the constructor; arguments pass through in the same order
     * with no null checks, so a null provider only fails later when get() dereferences it.
     */
    public static BackplaneFactory create(javax.inject.Provider<Context> contextProvider, javax.inject.Provider<String> stringProvider, javax.inject.Provider<ClientSettings> storeProvider,
                                   javax.inject.Provider<BackplaneSettingsBuilder> settingsProvider, javax.inject.Provider<ConfigRegistry> serviceProvider,
                                   javax.inject.Provider<VirtuosoEventQueue> cacheProvider, javax.inject.Provider<SegmentedFileCallback> executorProvider,
                                   javax.inject.Provider<AdManagerOps> resolverProvider, javax.inject.Provider<PlaylistManager> clockProvider,
                                   javax.inject.Provider<PlaybackTimer> configProvider) {
        return new BackplaneFactory(contextProvider, stringProvider, storeProvider, settingsProvider, serviceProvider, cacheProvider, executorProvider,
                resolverProvider, clockProvider, configProvider);
    }

    @Override
    public AssetStore get() {
        // Argument order must match the AssetStore constructor exactly: context, string,
        // ClientSettings, settings builder, ConfigRegistry, event queue, segmented-file callback,
        // AdManagerOps, PlaylistManager, PlaybackTimer. Any provider that throws aborts the whole
        // construction.
        return new AssetStore(contextProvider.get(), stringProvider.get(), storeProvider.get(), settingsProvider.get(), serviceProvider.get(),
                cacheProvider.get(), executorProvider.get(), resolverProvider.get(), clockProvider.get(), configProvider.get());
    }
}
