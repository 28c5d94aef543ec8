package com.briridor.virtuososdk.client.drm;

/** A member that a client subclass must provide. */
public class NotImplementedException extends RuntimeException {
    public NotImplementedException(String message) {
        super(message);
    }
}
