package com.briridor.virtuososdk.proxy;

/**
 * What the local HTTP server does with a connection after it has written a response.
 */
public enum SocketPolicy {
    /** Keep the connection open for the next request. */
    KEEP_OPEN
}
