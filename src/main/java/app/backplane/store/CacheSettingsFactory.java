package app.backplane.store;

import android.content.Context;

/**
 * Builds CacheSettings from three separately supplied providers.
 */
public final class CacheSettingsFactory implements l.a.a
{
   public final l.a.a<Context> contextProvider;
   public final l.a.a<String> authorityProvider;
   public final l.a.a<ContentRegistry> storeProvider;

   public CacheSettingsFactory(l.a.a<Context> contextProvider, l.a.a<String> authorityProvider, l.a.a<ContentRegistry> storeProvider)
   {
      this.contextProvider = contextProvider;
      this.authorityProvider = authorityProvider;
      this.storeProvider = storeProvider;
   }
   
	public static CacheSettingsFactory create(l.a.a<Context> contextProvider, l.a.a<String> authorityProvider, l.a.a<ContentRegistry> storeProvider)
   {
      return new CacheSettingsFactory(contextProvider, authorityProvider, storeProvider);
   }

   @Override
	public CacheSettings get()
   {
      // Every call resolves all three providers again and returns a new CacheSettings; nothing is
      // cached between calls.
      return new CacheSettings(contextProvider.get(), authorityProvider.get(), storeProvider.get());
   }
}
