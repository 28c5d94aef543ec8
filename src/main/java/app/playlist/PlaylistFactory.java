/*
 * Provider that builds a PlaylistStore from four injected providers: a context, a string, a
 * segmented-file callback and a playback timer. The providers are kept in public final fields and
 * are read only when get is called.
 */
package app.playlist;

import android.content.Context;

import javax.inject.Provider;

import app.download.api.PlaybackTimer;
import app.download.api.SegmentedFileCallback;

/**
 * Creates PlaylistStore instances from the injected providers.
 */

public final class PlaylistFactory implements Provider<PlaylistStore> {
    public final Provider<Context> contextProvider;
    public final Provider<String> stringProvider;
    public final Provider<SegmentedFileCallback> managerProvider;
    public final Provider<PlaybackTimer> settingsProvider;

    public PlaylistFactory(Provider<Context> contextProvider, Provider<String> stringProvider, Provider<SegmentedFileCallback> managerProvider, Provider<PlaybackTimer> settingsProvider) {
        this.contextProvider = contextProvider;
        this.stringProvider = stringProvider;
        this.managerProvider = managerProvider;
        this.settingsProvider = settingsProvider;
    }

    /**
     * Static form of the constructor, taking the same four providers in the same order.
     */
    public static PlaylistFactory create(Provider<Context> contextProvider, Provider<String> stringProvider, Provider<SegmentedFileCallback> managerProvider, Provider<PlaybackTimer> settingsProvider) {
        return new PlaylistFactory(contextProvider, stringProvider, managerProvider, settingsProvider);
    }

    /**
     * Each call creates a new PlaylistStore, reading a fresh value from every provider in
     * constructor-argument order. No instance is cached here.
     */
    @Override
    public PlaylistStore get() {
        return new PlaylistStore(contextProvider.get(), stringProvider.get(), managerProvider.get(), settingsProvider.get());
    }
}
