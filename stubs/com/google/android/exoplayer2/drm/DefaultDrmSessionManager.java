package com.google.android.exoplayer2.drm;

import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for ExoPlayer 2.14.1's DefaultDrmSessionManager: each session runs its key exchange
 * (open, key request through the MediaDrmCallback, key response) on its own thread.
 */
public class DefaultDrmSessionManager implements DrmSessionManager {
    public static final int MODE_PLAYBACK = 0;
    public static final int MODE_QUERY = 1;
    public static final int MODE_DOWNLOAD = 2;
    public static final int MODE_RELEASE = 3;

    private final UUID uuid;
    private final ExoMediaDrm.Provider exoMediaDrmProvider;
    private final MediaDrmCallback callback;
    private final LoadErrorHandlingPolicy loadErrorHandlingPolicy;
    private ExoMediaDrm exoMediaDrm;
    private int mode = MODE_PLAYBACK;
    private byte[] offlineLicenseKeySetId;

    private DefaultDrmSessionManager(Builder builder, MediaDrmCallback callback) {
        this.uuid = builder.uuid;
        this.exoMediaDrmProvider = builder.exoMediaDrmProvider;
        this.loadErrorHandlingPolicy = builder.loadErrorHandlingPolicy;
        this.callback = callback;
    }

    public void setMode(int mode, byte[] offlineLicenseKeySetId) {
        if (mode == MODE_QUERY || mode == MODE_RELEASE) {
            if (offlineLicenseKeySetId == null) {
                throw new IllegalArgumentException("A key set id is needed for mode " + mode);
            }
        }
        this.mode = mode;
        this.offlineLicenseKeySetId = offlineLicenseKeySetId;
    }

    @Override
    public void prepare() {
        if (exoMediaDrm == null) {
            exoMediaDrm = exoMediaDrmProvider.acquireExoMediaDrm(uuid);
        }
    }

    @Override
    public DrmSession acquireSession(Looper playbackLooper, DrmSessionEventListener.EventDispatcher eventDispatcher, Format format) {
        prepare();
        List<DrmInitData.SchemeData> schemeDatas = new ArrayList<>();
        if (offlineLicenseKeySetId == null) {
            DrmInitData drmInitData = format.drmInitData;
            for (int i = 0; drmInitData != null && i < drmInitData.schemeDataCount; i++) {
                if (drmInitData.get(i).matches(uuid) && drmInitData.get(i).hasData()) {
                    schemeDatas.add(drmInitData.get(i));
                }
            }
        }
        Session session = new Session(exoMediaDrm, mode, offlineLicenseKeySetId, schemeDatas, eventDispatcher);
        new Thread(session, "DrmSession").start();
        return session;
    }

    @Override
    public void release() {
        if (exoMediaDrm != null) {
            exoMediaDrm.release();
            exoMediaDrm = null;
        }
    }

    private final class Session implements DrmSession, Runnable {
        private final ExoMediaDrm drm;
        private final int mode;
        private final byte[] keySetId;
        private final List<DrmInitData.SchemeData> schemeDatas;
        private final DrmSessionEventListener.EventDispatcher eventDispatcher;
        private volatile int state = STATE_OPENING;
        private volatile DrmSessionException error;
        private volatile byte[] sessionId;
        private volatile byte[] offlineKeySetId;

        Session(ExoMediaDrm drm, int mode, byte[] keySetId, List<DrmInitData.SchemeData> schemeDatas,
                DrmSessionEventListener.EventDispatcher eventDispatcher) {
            this.drm = drm;
            this.mode = mode;
            this.keySetId = keySetId;
            this.schemeDatas = schemeDatas;
            this.eventDispatcher = eventDispatcher;
        }

        @Override
        public void run() {
            try {
                sessionId = drm.openSession();
                state = STATE_OPENED;
                if (mode == MODE_RELEASE) {
                    drm.provideKeyResponse(keySetId, exchange(drm.getKeyRequest(keySetId, null, ExoMediaDrm.KEY_TYPE_RELEASE, null)));
                    finish(STATE_OPENED, eventDispatcher == null ? null : eventDispatcher::drmKeysRemoved);
                } else if (keySetId != null) {
                    drm.restoreKeys(sessionId, keySetId);
                    offlineKeySetId = keySetId;
                    finish(STATE_OPENED_WITH_KEYS, eventDispatcher == null ? null : eventDispatcher::drmKeysRestored);
                } else {
                    if (schemeDatas.isEmpty()) {
                        throw new IllegalStateException("Media does not support uuid: " + uuid);
                    }
                    int keyType = mode == MODE_DOWNLOAD ? ExoMediaDrm.KEY_TYPE_OFFLINE : ExoMediaDrm.KEY_TYPE_STREAMING;
                    byte[] response = exchange(drm.getKeyRequest(sessionId, schemeDatas, keyType, null));
                    offlineKeySetId = drm.provideKeyResponse(sessionId, response);
                    finish(STATE_OPENED_WITH_KEYS, eventDispatcher == null ? null : eventDispatcher::drmKeysLoaded);
                }
            } catch (Exception e) {
                error = new DrmSessionException(e);
                state = STATE_ERROR;
                if (eventDispatcher != null) {
                    eventDispatcher.drmSessionManagerError(e);
                }
            }
        }

        private byte[] exchange(ExoMediaDrm.KeyRequest request) throws Exception {
            int retries = loadErrorHandlingPolicy.getMinimumLoadableRetryCount(C.DATA_TYPE_DRM);
            for (int attempt = 0; ; attempt++) {
                try {
                    return callback.executeKeyRequest(uuid, request);
                } catch (Exception e) {
                    if (attempt >= retries) {
                        throw e;
                    }
                }
            }
        }

        private void finish(int newState, Runnable event) {
            state = newState;
            if (event != null) {
                event.run();
            }
        }

        @Override
        public int getState() {
            return state;
        }

        @Override
        public DrmSessionException getError() {
            return state == STATE_ERROR ? error : null;
        }

        @Override
        public byte[] getOfflineLicenseKeySetId() {
            return offlineKeySetId;
        }

        @Override
        public Map<String, String> queryKeyStatus() {
            return sessionId == null ? null : drm.queryKeyStatus(sessionId);
        }

        @Override
        public void release(DrmSessionEventListener.EventDispatcher eventDispatcher) {
            if (sessionId != null) {
                drm.closeSession(sessionId);
            }
            state = STATE_RELEASED;
        }
    }

    public static final class Builder {
        private UUID uuid = C.WIDEVINE_UUID;
        private ExoMediaDrm.Provider exoMediaDrmProvider = FrameworkMediaDrm.DEFAULT_PROVIDER;
        private LoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();

        public Builder setUuidAndExoMediaDrmProvider(UUID uuid, ExoMediaDrm.Provider exoMediaDrmProvider) {
            this.uuid = uuid;
            this.exoMediaDrmProvider = exoMediaDrmProvider;
            return this;
        }

        /** Every acquisition opens a session of its own here, whatever this says. */
        public Builder setMultiSession(boolean multiSession) {
            return this;
        }

        public Builder setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
            this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
            return this;
        }

        public DefaultDrmSessionManager build(MediaDrmCallback mediaDrmCallback) {
            return new DefaultDrmSessionManager(this, mediaDrmCallback);
        }
    }
}
