package com.briridor.virtuososdk.client;

/** The network that a connectivity callback is about. */
public interface INetworkCapabilities {
}
