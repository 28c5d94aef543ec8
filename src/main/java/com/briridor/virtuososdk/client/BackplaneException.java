package com.briridor.virtuososdk.client;

/** A backplane call that cannot be made in the current registration state. */
public class BackplaneException extends Exception {
    public BackplaneException(String message) {
        super(message);
    }
}
