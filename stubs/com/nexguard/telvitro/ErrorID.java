// Stand-in for the NexGuard watermark SDK's error ids (not served); the stand-in view reports
// none.
package com.nexguard.telvitro;

public enum ErrorID {
    ;

    private final int value;

    ErrorID(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
