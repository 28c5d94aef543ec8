/*
 * Defines the callbacks between assets and ad handling. They report that an asset's ads are ready,
 * along with a VAST load listener. They supply an ad URL resolver for each asset. They also report
 * an asset error with a code and a message.
 */
package app.download.api;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.ads.IVirtuosoAdUrlResolver;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;

import ad.vast.store.VastAdLoader;

public interface AssetAdCallbacks {
    void onAssetAdsReady(IEngVAsset asset, VastAdLoader.VastLoadListener listener);

    IVirtuosoAdUrlResolver getAdUrlResolver(IAsset asset);

    void onAssetError(IAsset asset, int errorCode, String message);
}
