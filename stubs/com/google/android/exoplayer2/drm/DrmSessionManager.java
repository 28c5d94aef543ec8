package com.google.android.exoplayer2.drm;

import android.os.Looper;

import com.google.android.exoplayer2.Format;

/** Stand-in for ExoPlayer 2.14.1's DrmSessionManager: opens a DRM session for a protected format. */
public interface DrmSessionManager {
    default void prepare() {
    }

    DrmSession acquireSession(Looper playbackLooper, DrmSessionEventListener.EventDispatcher eventDispatcher, Format format);

    default void release() {
    }
}
