package com.briridor.virtuososdk.client;

import com.briridor.virtuososdk.client.ads.IClientSideAdsParserProvider;
import com.briridor.virtuososdk.client.autodownload.IPlaylistAssetProvider;

/**
 * Interface to provide access to observers and providers used by the SDK
 */
public interface IBackgroundProcessingManager {
    /**
     * @return the observer that implements the {@link IPrepareURLObserver} interface
     */
    IPrepareURLObserver getPrepareUrlObserver();

    /**
     * Provider for the ads parser used by the SDK during background processing.
     */
    IClientSideAdsParserProvider getAdsParserProvider();

    /**
     * Provider consulted for playlist assets.
     */
    IPlaylistAssetProvider getPlaylistAssetProvider();

    /**
     * Observer notified during manifest parsing.
     */
    IManifestParserObserver getManifestParserObserver();
}
