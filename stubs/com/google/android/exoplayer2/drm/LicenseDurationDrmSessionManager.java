package com.google.android.exoplayer2.drm;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.Format;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Stand-in for the player's DRM session manager decorator in ExoPlayer's drm package: sessions come
 * from the wrapped manager, and once a session's keys are loaded, the licence duration left (in
 * seconds) that its key status gives is reported.
 */
public final class LicenseDurationDrmSessionManager implements DrmSessionManager {
    private final DrmSessionManager drmSessionManager;
    private final Function1<? super Long, Unit> onLicenseLoaded;

    public LicenseDurationDrmSessionManager(DrmSessionManager drmSessionManager, Function1<? super Long, Unit> onLicenseLoaded) {
        this.drmSessionManager = drmSessionManager;
        this.onLicenseLoaded = onLicenseLoaded;
    }

    @Override
    public void prepare() {
        drmSessionManager.prepare();
    }

    @Override
    public DrmSession acquireSession(Looper playbackLooper, DrmSessionEventListener.EventDispatcher eventDispatcher, Format format) {
        DrmSession session = drmSessionManager.acquireSession(playbackLooper, eventDispatcher, format);
        if (eventDispatcher != null) {
            eventDispatcher.addEventListener(new Handler(playbackLooper), new DrmSessionEventListener() {
                @Override
                public void onDrmKeysLoaded() {
                    String duration = session.queryKeyStatus().get("LicenseDurationRemaining");
                    if (duration != null) {
                        onLicenseLoaded.invoke(Long.parseLong(duration));
                    }
                }
            });
        }
        return session;
    }

    @Override
    public void release() {
        drmSessionManager.release();
    }
}
