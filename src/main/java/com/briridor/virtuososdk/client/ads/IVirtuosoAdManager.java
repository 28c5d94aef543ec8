package com.briridor.virtuososdk.client.ads;

import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;

/**
 * The SDK's store of server-side ad data for downloaded assets.
 */
public interface IVirtuosoAdManager {
    /**
     * @return the cue points and pending ads held for the asset
     */
    Object getCuePackage(IEngVAsset asset);
}
