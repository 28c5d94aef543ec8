/*
 * Builds a new BackplaneSettings on each get(), pulling a context, a store name and a
 * PlaybackTimer from the three injected providers at call time. create is a static shortcut for
 * the constructor. The raw Provider type lets get() narrow its return type to BackplaneSettings.
 */
package app.backplane.store;

import android.content.Context;
import app.download.api.PlaybackTimer;

import javax.inject.Provider;

public final class BackplaneSettingsFactory implements Provider
{
    public final Provider<Context> contextProvider;
    public final Provider<String> nameProvider;
    public final Provider<PlaybackTimer> settingsProvider;

    public BackplaneSettingsFactory(Provider<Context> contextProvider,
                                    Provider<String> nameProvider, Provider<PlaybackTimer> settingsProvider)
    {
        this.contextProvider = contextProvider;
        this.nameProvider = nameProvider;
        this.settingsProvider = settingsProvider;
    }

    public static BackplaneSettingsFactory create(Provider<Context> contextProvider,
                                                  Provider<String> nameProvider, Provider<PlaybackTimer> settingsProvider)
    {
        return new BackplaneSettingsFactory(contextProvider, nameProvider, settingsProvider);
    }

    @Override
    public BackplaneSettings get()
    {
        // No caching: every call returns a distinct instance.
        return new BackplaneSettings(contextProvider.get(), nameProvider.get(), settingsProvider.get());
    }
}
