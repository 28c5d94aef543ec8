// Stand-in for the speech SDK's RecognitionException (the SDK is not served and its service has
// closed): a message with the application and server error codes.
package com.nuance.speechkit;

public class RecognitionException extends Exception {
    public final int appErrorCode;
    public final int errorCode;

    public RecognitionException(String message) {
        this(message, 0, 0);
    }

    public RecognitionException(String message, int appErrorCode, int errorCode) {
        super(message);
        this.appErrorCode = appErrorCode;
        this.errorCode = errorCode;
    }
}
