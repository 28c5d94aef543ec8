package com.briridor.virtuososdk.client.ads;

import com.briridor.virtuososdk.client.IAsset;

/** The SDK's store of an asset's ads. */
public interface IVirtuosoAdManager {
    /** The server-side ad package stored for the asset. */
    IServerDAIPackage getCuePackage(IAsset asset);
}
