package com.briridor.virtuososdk.client.ads;

/** The app's resolver of an asset's client-side ad URL; the SDK reports its name as the ads provider. */
public interface IVirtuosoAdUrlResolver {
    String getName();
}
