package com.briridor.virtuososdk.client;

/** A call to the download service that failed or found the service unbound. */
public class ServiceException extends Exception {
    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
