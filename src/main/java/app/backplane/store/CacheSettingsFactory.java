/*
 * Supplies a new CacheSettings on every get(), resolving the context, authority and content
 * registry from their providers at that moment rather than at construction.
 */
package app.backplane.store;

import android.content.Context;

public final class CacheSettingsFactory implements javax.inject.Provider
{
   public final javax.inject.Provider<Context> contextProvider;
   public final javax.inject.Provider<String> authorityProvider;
   public final javax.inject.Provider<ContentRegistry> storeProvider;

   public CacheSettingsFactory(javax.inject.Provider<Context> contextProvider, javax.inject.Provider<String> authorityProvider, javax.inject.Provider<ContentRegistry> storeProvider)
   {
      this.contextProvider = contextProvider;
      this.authorityProvider = authorityProvider;
      this.storeProvider = storeProvider;
   }
   
	public static CacheSettingsFactory create(javax.inject.Provider<Context> contextProvider, javax.inject.Provider<String> authorityProvider, javax.inject.Provider<ContentRegistry> storeProvider)
   {
      return new CacheSettingsFactory(contextProvider, authorityProvider, storeProvider);
   }

   @Override
	public CacheSettings get()
   {
      // No instance is cached, so each call yields a separate settings object with its own staged
      // values.
      return new CacheSettings(contextProvider.get(), authorityProvider.get(), storeProvider.get());
   }
}
