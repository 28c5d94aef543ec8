// Stand-in for the speech SDK's AudioException (the SDK is not served and its service has closed).
package com.nuance.speechkit;

public class AudioException extends Exception {
    public AudioException(String message) {
        super(message);
    }
}
