/*
 * Supplies BackplaneEventStore instances as a javax.inject Provider built from four other
 * providers. Nothing is cached: each get() asks every provider for a fresh value and constructs a
 * new store, so two calls give two distinct stores.
 */
package app.backplane.store;

import android.content.Context;

import javax.inject.Provider;

import app.download.api.BackplaneSettingsBuilder;
import app.download.api.ConfigRegistry;

public final class BackplaneEventStoreFactory implements Provider<BackplaneEventStore> {
  public final Provider<Context> contextProvider;
  public final Provider<String> authorityProvider;
  public final Provider<BackplaneSettingsBuilder> backplaneProvider;
  public final Provider<ConfigRegistry> configProvider;

  public BackplaneEventStoreFactory(Provider<Context> contextProvider, Provider<String> authorityProvider, Provider<BackplaneSettingsBuilder> backplaneProvider, Provider<ConfigRegistry> configProvider) {
    this.contextProvider = contextProvider;
    this.authorityProvider = authorityProvider;
    this.backplaneProvider = backplaneProvider;
    this.configProvider = configProvider;
  }

  /**
   * Static shortcut taking the same arguments as the constructor; it stores the providers without
   * calling them.
   */
  public static BackplaneEventStoreFactory create(Provider<Context> contextProvider, Provider<String> authorityProvider, Provider<BackplaneSettingsBuilder> backplaneProvider, Provider<ConfigRegistry> configProvider) {
    return new BackplaneEventStoreFactory(contextProvider, authorityProvider, backplaneProvider, configProvider);
  }

  /**
   * Provider order matches the BackplaneEventStore constructor: context, authority, settings,
   * config.
   */
  @Override public BackplaneEventStore get() {
    return new BackplaneEventStore(contextProvider.get(), authorityProvider.get(), backplaneProvider.get(), configProvider.get());
  }
}
