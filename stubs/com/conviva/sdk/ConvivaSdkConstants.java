// Stand-in for the Conviva SDK's constants (not served here).
package com.conviva.sdk;

public class ConvivaSdkConstants {
    public enum Events {
        USER_WAIT_STARTED,
        USER_WAIT_ENDED
    }

    public enum ErrorSeverity {
        FATAL
    }
}
