// Stand-in for the speech SDK's ServerException (the SDK is not served and its service has closed).
package com.nuance.speechkit;

public class ServerException extends Exception {
    public ServerException(String message) {
        super(message);
    }
}
