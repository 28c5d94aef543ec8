package app.asset.manifest;

import android.content.Context;

import app.download.api.AssetAdCallbacks;
import app.download.api.ClientSettings;
import app.download.api.SegmentedAssetManager;
import app.download.api.VirtuosoEventQueue;

/**
 * Every get() call builds a new ManifestDownloader. It calls get() on each provider every time, in
 * constructor order.
 */
public final class ManifestWriterFactory implements l.a.a
{
	public final l.a.a<Context> contextProvider;
	public final l.a.a<String> urlProvider;
	public final l.a.a<ClientSettings> cacheProvider;
	public final l.a.a<SegmentedAssetManager> assetProvider;
	public final l.a.a<AssetAdCallbacks> storeProvider;
	public final l.a.a<VirtuosoEventQueue> settingsProvider;

	public ManifestWriterFactory(l.a.a<Context> contextProvider, l.a.a<String> urlProvider,
			l.a.a<ClientSettings> cacheProvider, l.a.a<SegmentedAssetManager> assetProvider,
			l.a.a<AssetAdCallbacks> storeProvider, l.a.a<VirtuosoEventQueue> settingsProvider)
	{
		this.contextProvider = contextProvider;
		this.urlProvider = urlProvider;
		this.cacheProvider = cacheProvider;
		this.assetProvider = assetProvider;
		this.storeProvider = storeProvider;
		this.settingsProvider = settingsProvider;
	}

	/**
	 * Static equivalent of the constructor; the providers are stored as given.
	 */
	public static ManifestWriterFactory create(l.a.a<Context> contextProvider, l.a.a<String> urlProvider,
			l.a.a<ClientSettings> cacheProvider, l.a.a<SegmentedAssetManager> assetProvider,
			l.a.a<AssetAdCallbacks> storeProvider, l.a.a<VirtuosoEventQueue> settingsProvider) {
		return new ManifestWriterFactory(contextProvider, urlProvider, cacheProvider, assetProvider, storeProvider, settingsProvider);
	}

	@Override
	public ManifestDownloader get() {
		return new ManifestDownloader(contextProvider.get(), urlProvider.get(), cacheProvider.get(), assetProvider.get(), storeProvider.get(), settingsProvider.get());
	}
}
