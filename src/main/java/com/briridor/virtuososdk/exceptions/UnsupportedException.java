package com.briridor.virtuososdk.exceptions;

/** Content that the SDK cannot handle, such as a manifest without streams. */
public class UnsupportedException extends Exception {
    public UnsupportedException(String message) {
        super(message);
    }
}
