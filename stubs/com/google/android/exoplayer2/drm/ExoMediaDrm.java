package com.google.android.exoplayer2.drm;

import android.media.DeniedByServerException;
import android.media.NotProvisionedException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Stand-in for ExoPlayer 2.14.1's ExoMediaDrm: the DRM device as the session manager uses it. */
public interface ExoMediaDrm {
    int KEY_TYPE_STREAMING = 1;
    int KEY_TYPE_OFFLINE = 2;
    int KEY_TYPE_RELEASE = 3;

    byte[] openSession() throws NotProvisionedException;

    void closeSession(byte[] sessionId);

    KeyRequest getKeyRequest(byte[] scope, List<DrmInitData.SchemeData> schemeDatas, int keyType,
            HashMap<String, String> optionalParameters);

    byte[] provideKeyResponse(byte[] scope, byte[] response) throws DeniedByServerException;

    Map<String, String> queryKeyStatus(byte[] sessionId);

    void restoreKeys(byte[] sessionId, byte[] keySetId);

    void release();

    String getPropertyString(String propertyName);

    final class KeyRequest {
        private final byte[] data;
        private final String licenseServerUrl;

        public KeyRequest(byte[] data, String licenseServerUrl) {
            this.data = data;
            this.licenseServerUrl = licenseServerUrl;
        }

        public byte[] getData() {
            return data;
        }

        public String getLicenseServerUrl() {
            return licenseServerUrl;
        }
    }

    final class ProvisionRequest {
        private final byte[] data;
        private final String defaultUrl;

        public ProvisionRequest(byte[] data, String defaultUrl) {
            this.data = data;
            this.defaultUrl = defaultUrl;
        }

        public byte[] getData() {
            return data;
        }

        public String getDefaultUrl() {
            return defaultUrl;
        }
    }

    interface Provider {
        ExoMediaDrm acquireExoMediaDrm(UUID uuid);
    }
}
