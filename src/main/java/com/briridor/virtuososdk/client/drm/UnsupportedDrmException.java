package com.briridor.virtuososdk.client.drm;

/** A DRM scheme that the device cannot provide; reason says why. */
public class UnsupportedDrmException extends Exception {
    public final int reason;

    public UnsupportedDrmException(int reason, Exception cause) {
        super("Unsupported DRM, reason " + reason, cause);
        this.reason = reason;
    }
}
