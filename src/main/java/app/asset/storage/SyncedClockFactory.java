/*
 * Provider that builds a new SyncedClock on each get(), taking the context, the app id string
 * (used as the prefix of the broadcast action) and the ConfigRegistry from the injected providers.
 */
package app.asset.storage;

import android.content.Context;

import app.download.api.ConfigRegistry;
import javax.inject.Provider;

public final class SyncedClockFactory implements Provider<SyncedClock> {
  public final Provider<Context> contextProvider;

  public final Provider<String> appIdProvider;

  public final Provider<ConfigRegistry> settingsProvider;

  public SyncedClockFactory(Provider<Context> contextProvider, Provider<String> appIdProvider,
      Provider<ConfigRegistry> settingsProvider) {
    this.contextProvider = contextProvider;
    this.appIdProvider = appIdProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public SyncedClock get() {
    // Each call builds a separate clock with its own handler thread and start/stop count.
    return new SyncedClock(contextProvider.get(), appIdProvider.get(), settingsProvider.get());
  }

  public static SyncedClockFactory create(Provider<Context> contextProvider,
      Provider<String> appIdProvider, Provider<ConfigRegistry> settingsProvider) {
    return new SyncedClockFactory(contextProvider, appIdProvider, settingsProvider);
  }
}
