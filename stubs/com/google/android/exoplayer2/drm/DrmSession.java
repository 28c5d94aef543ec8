package com.google.android.exoplayer2.drm;

import java.io.IOException;
import java.util.Map;

/** Stand-in for ExoPlayer 2.14.1's DrmSession: one key exchange and the keys it loaded. */
public interface DrmSession {
    int STATE_RELEASED = 0;
    int STATE_ERROR = 1;
    int STATE_OPENING = 2;
    int STATE_OPENED = 3;
    int STATE_OPENED_WITH_KEYS = 4;

    int getState();

    DrmSessionException getError();

    byte[] getOfflineLicenseKeySetId();

    Map<String, String> queryKeyStatus();

    void release(DrmSessionEventListener.EventDispatcher eventDispatcher);

    class DrmSessionException extends IOException {
        public DrmSessionException(Throwable cause) {
            super(cause);
        }
    }
}
