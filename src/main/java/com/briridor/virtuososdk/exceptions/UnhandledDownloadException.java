package com.briridor.virtuososdk.exceptions;

/** A download state that the engine does not expect, such as a thread still running. */
public class UnhandledDownloadException extends RuntimeException {
    public UnhandledDownloadException(String message) {
        super(message);
    }
}
