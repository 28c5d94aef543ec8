package com.briridor.virtuososdk.client.ads;

/** The server-side ad package of an asset, as the SDK's ad manager hands it out. */
public interface IServerDAIPackage {
}
