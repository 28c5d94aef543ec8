/*
 * Supplies BackplaneSyncManager instances to an injection framework. The six providers are held
 * from construction, and each is queried only when get() runs, with the results passed in
 * constructor order as context, sync key, settings, store, event queue and clock. Every get()
 * builds a fresh manager, and that constructor starts its own HandlerThread, so repeated calls
 * give separate sync locks and threads instead of a shared one.
 */
package app.push.registration;

import android.content.Context;

import app.download.api.BackplaneSettingsBuilder;
import app.download.api.ConfigRegistry;
import app.download.api.PlaybackTimer;
import app.download.api.VirtuosoEventQueue;

public final class BackplaneSyncManagerFactory implements javax.inject.Provider<BackplaneSyncManager> {
    public final javax.inject.Provider<Context> contextProvider;

    /**
     * Its value becomes the manager's syncKey, which the sync path passes to applySettings after a
     * successful request.
     */
    public final javax.inject.Provider<String> stringProvider;

    public final javax.inject.Provider<BackplaneSettingsBuilder> clientSettingsProvider;

    public final javax.inject.Provider<ConfigRegistry> preferenceStoreProvider;

    public final javax.inject.Provider<VirtuosoEventQueue> eventSinkProvider;

    public final javax.inject.Provider<PlaybackTimer> clockProvider;

    public BackplaneSyncManagerFactory(javax.inject.Provider<Context> contextProvider, javax.inject.Provider<String> stringProvider,
                                       javax.inject.Provider<BackplaneSettingsBuilder> clientSettingsProvider, javax.inject.Provider<ConfigRegistry> preferenceStoreProvider,
                                       javax.inject.Provider<VirtuosoEventQueue> eventSinkProvider, javax.inject.Provider<PlaybackTimer> clockProvider) {
        this.contextProvider = contextProvider;
        this.stringProvider = stringProvider;
        this.clientSettingsProvider = clientSettingsProvider;
        this.preferenceStoreProvider = preferenceStoreProvider;
        this.eventSinkProvider = eventSinkProvider;
        this.clockProvider = clockProvider;
    }

    @Override
    public BackplaneSyncManager get() {
        // Providers are read here, not in the constructor, so each call sees whatever they return
        // at that moment.
        return new BackplaneSyncManager(contextProvider.get(), stringProvider.get(), clientSettingsProvider.get(), preferenceStoreProvider.get(),
                                        eventSinkProvider.get(), clockProvider.get());
    }

    /**
     * Static helper equivalent to calling the constructor with the same providers.
     */
    public static BackplaneSyncManagerFactory create(javax.inject.Provider<Context> contextProvider,
                                                     javax.inject.Provider<String> stringProvider,
                                                     javax.inject.Provider<BackplaneSettingsBuilder> clientSettingsProvider,
                                                     javax.inject.Provider<ConfigRegistry> preferenceStoreProvider,
                                                     javax.inject.Provider<VirtuosoEventQueue> eventSinkProvider,
                                                     javax.inject.Provider<PlaybackTimer> clockProvider) {
        return new BackplaneSyncManagerFactory(contextProvider, stringProvider, clientSettingsProvider, preferenceStoreProvider, eventSinkProvider, clockProvider);
    }
}
