package com.briridor.virtuososdk.client.ads;

/** Supplies the client's own parser for client-side ads. */
public interface IClientSideAdsParserProvider {
}
