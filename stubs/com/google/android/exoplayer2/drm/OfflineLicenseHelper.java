package com.google.android.exoplayer2.drm;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;

import java.util.Map;

/** Stand-in for ExoPlayer 2.14.1's OfflineLicenseHelper: downloads, queries and releases offline licences. */
public final class OfflineLicenseHelper {
    private final ConditionVariable conditionVariable = new ConditionVariable();
    private final DefaultDrmSessionManager drmSessionManager;
    private final HandlerThread handlerThread;
    private final DrmSessionEventListener.EventDispatcher eventDispatcher;

    public OfflineLicenseHelper(DefaultDrmSessionManager defaultDrmSessionManager,
            DrmSessionEventListener.EventDispatcher eventDispatcher) {
        this.drmSessionManager = defaultDrmSessionManager;
        this.eventDispatcher = eventDispatcher;
        handlerThread = new HandlerThread("ExoPlayer:OfflineLicenseHelper");
        handlerThread.start();
        eventDispatcher.addEventListener(new Handler(handlerThread.getLooper()), new DrmSessionEventListener() {
            @Override
            public void onDrmKeysLoaded() {
                conditionVariable.open();
            }

            @Override
            public void onDrmSessionManagerError(Exception error) {
                conditionVariable.open();
            }

            @Override
            public void onDrmKeysRestored() {
                conditionVariable.open();
            }

            @Override
            public void onDrmKeysRemoved() {
                conditionVariable.open();
            }
        });
    }

    public synchronized byte[] downloadLicense(Format format) throws DrmSession.DrmSessionException {
        if (format.drmInitData == null) {
            throw new IllegalArgumentException("Format has no DrmInitData");
        }
        DrmSession session = openBlockingKeyRequest(DefaultDrmSessionManager.MODE_DOWNLOAD, null, format);
        DrmSession.DrmSessionException error = session.getError();
        byte[] keySetId = session.getOfflineLicenseKeySetId();
        session.release(eventDispatcher);
        drmSessionManager.release();
        if (error != null) {
            throw error;
        }
        return keySetId;
    }

    public synchronized Pair<Long, Long> getLicenseDurationRemainingSec(byte[] offlineLicenseKeySetId)
            throws DrmSession.DrmSessionException {
        DrmSession session = openBlockingKeyRequest(DefaultDrmSessionManager.MODE_QUERY, offlineLicenseKeySetId,
                new Format.Builder().build());
        DrmSession.DrmSessionException error = session.getError();
        Map<String, String> keyStatus = error == null ? session.queryKeyStatus() : null;
        session.release(eventDispatcher);
        drmSessionManager.release();
        if (error != null) {
            throw error;
        }
        return new Pair<>(durationSec(keyStatus, "LicenseDurationRemaining"), durationSec(keyStatus, "PlaybackDurationRemaining"));
    }

    public synchronized void releaseLicense(byte[] offlineLicenseKeySetId) throws DrmSession.DrmSessionException {
        DrmSession session = openBlockingKeyRequest(DefaultDrmSessionManager.MODE_RELEASE, offlineLicenseKeySetId,
                new Format.Builder().build());
        DrmSession.DrmSessionException error = session.getError();
        session.release(eventDispatcher);
        drmSessionManager.release();
        if (error != null) {
            throw error;
        }
    }

    public void release() {
        handlerThread.quit();
    }

    private DrmSession openBlockingKeyRequest(int mode, byte[] offlineLicenseKeySetId, Format format) {
        drmSessionManager.setMode(mode, offlineLicenseKeySetId);
        conditionVariable.close();
        DrmSession session = drmSessionManager.acquireSession(handlerThread.getLooper(), eventDispatcher, format);
        conditionVariable.block();
        return session;
    }

    private static long durationSec(Map<String, String> keyStatus, String property) {
        String value = keyStatus == null ? null : keyStatus.get(property);
        try {
            return value == null ? C.TIME_UNSET : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return C.TIME_UNSET;
        }
    }
}
