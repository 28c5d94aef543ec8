/*
 * Builds a new ManifestDownloader each time get() is called, taking one value from each of six
 * injected providers; create is a static shortcut for the constructor.
 */
package app.asset.manifest;

import android.content.Context;

import app.download.api.AssetAdCallbacks;
import app.download.api.ClientSettings;
import app.download.api.SegmentedAssetManager;
import app.download.api.VirtuosoEventQueue;

/**
 * Implements the raw Provider type, so get() can declare ManifestDownloader as its return type
 * while callers typed against raw Provider see Object.
 */
public final class ManifestWriterFactory implements javax.inject.Provider
{
	public final javax.inject.Provider<Context> contextProvider;
	public final javax.inject.Provider<String> urlProvider;
	public final javax.inject.Provider<ClientSettings> cacheProvider;
	public final javax.inject.Provider<SegmentedAssetManager> assetProvider;
	public final javax.inject.Provider<AssetAdCallbacks> storeProvider;
	public final javax.inject.Provider<VirtuosoEventQueue> settingsProvider;

	public ManifestWriterFactory(javax.inject.Provider<Context> contextProvider, javax.inject.Provider<String> urlProvider,
			javax.inject.Provider<ClientSettings> cacheProvider, javax.inject.Provider<SegmentedAssetManager> assetProvider,
			javax.inject.Provider<AssetAdCallbacks> storeProvider, javax.inject.Provider<VirtuosoEventQueue> settingsProvider)
	{
		this.contextProvider = contextProvider;
		this.urlProvider = urlProvider;
		this.cacheProvider = cacheProvider;
		this.assetProvider = assetProvider;
		this.storeProvider = storeProvider;
		this.settingsProvider = settingsProvider;
	}

	/**
	 * Equivalent to calling the constructor with the same arguments in the same order.
	 */
	public static ManifestWriterFactory create(javax.inject.Provider<Context> contextProvider, javax.inject.Provider<String> urlProvider,
			javax.inject.Provider<ClientSettings> cacheProvider, javax.inject.Provider<SegmentedAssetManager> assetProvider,
			javax.inject.Provider<AssetAdCallbacks> storeProvider, javax.inject.Provider<VirtuosoEventQueue> settingsProvider) {
		return new ManifestWriterFactory(contextProvider, urlProvider, cacheProvider, assetProvider, storeProvider, settingsProvider);
	}

	@Override
	public ManifestDownloader get() {
		// Every call asks each provider again, so whether downloaders share instances depends on
		// the providers themselves. Arguments are passed as Context, String, ClientSettings,
		// SegmentedAssetManager, AssetAdCallbacks, VirtuosoEventQueue, and that order must match
		// the ManifestDownloader constructor.
		return new ManifestDownloader(contextProvider.get(), urlProvider.get(), cacheProvider.get(), assetProvider.get(), storeProvider.get(), settingsProvider.get());
	}
}
