package app.push.registration;

import android.content.Context;

import app.download.api.BackplaneSettingsBuilder;
import app.download.api.ConfigRegistry;
import app.download.api.PlaybackTimer;
import app.download.api.VirtuosoEventQueue;

/**
 * Each get() builds a new manager from fresh provider values, so every instance has its own lock,
 * random source and handler thread.
 */
public final class BackplaneSyncManagerFactory implements l.a.a<BackplaneSyncManager> {
    public final l.a.a<Context> contextProvider;

    public final l.a.a<String> stringProvider;

    public final l.a.a<BackplaneSettingsBuilder> clientSettingsProvider;

    public final l.a.a<ConfigRegistry> preferenceStoreProvider;

    public final l.a.a<VirtuosoEventQueue> eventSinkProvider;

    public final l.a.a<PlaybackTimer> clockProvider;

    public BackplaneSyncManagerFactory(l.a.a<Context> contextProvider, l.a.a<String> stringProvider,
                                       l.a.a<BackplaneSettingsBuilder> clientSettingsProvider, l.a.a<ConfigRegistry> preferenceStoreProvider,
                                       l.a.a<VirtuosoEventQueue> eventSinkProvider, l.a.a<PlaybackTimer> clockProvider) {
        this.contextProvider = contextProvider;
        this.stringProvider = stringProvider;
        this.clientSettingsProvider = clientSettingsProvider;
        this.preferenceStoreProvider = preferenceStoreProvider;
        this.eventSinkProvider = eventSinkProvider;
        this.clockProvider = clockProvider;
    }

    @Override
    public BackplaneSyncManager get() {
        // Argument order must match the constructor. The String provider supplies syncKey, which
        // is passed to applySettings after a successful sync.
        return new BackplaneSyncManager(contextProvider.get(), stringProvider.get(), clientSettingsProvider.get(), preferenceStoreProvider.get(),
                                        eventSinkProvider.get(), clockProvider.get());
    }

    public static BackplaneSyncManagerFactory create(l.a.a<Context> contextProvider,
                                                     l.a.a<String> stringProvider,
                                                     l.a.a<BackplaneSettingsBuilder> clientSettingsProvider,
                                                     l.a.a<ConfigRegistry> preferenceStoreProvider,
                                                     l.a.a<VirtuosoEventQueue> eventSinkProvider,
                                                     l.a.a<PlaybackTimer> clockProvider) {
        return new BackplaneSyncManagerFactory(contextProvider, stringProvider, clientSettingsProvider, preferenceStoreProvider, eventSinkProvider, clockProvider);
    }
}
