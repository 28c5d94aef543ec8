package com.google.android.exoplayer2.drm;

import android.media.DeniedByServerException;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for ExoPlayer 2.14.1's FrameworkMediaDrm and, behind it, the device's Widevine MediaDrm,
 * which Robolectric lacks. Key requests carry the scheme's init data as they are; the key sets that
 * responses give are kept on the device by id. The device cannot read licence policies, so it
 * takes every offline licence to last an hour from its key response, and reports no durations for
 * streaming keys.
 */
public final class FrameworkMediaDrm implements ExoMediaDrm {
    public static final Provider DEFAULT_PROVIDER = FrameworkMediaDrm::newInstance;
    /** Opens the device's Widevine at software security level L3, as on devices without L1. */
    public static final Provider L3_PROVIDER = uuid -> {
        FrameworkMediaDrm drm = newInstance(uuid);
        drm.securityLevel = "L3";
        return drm;
    };

    private static final long LICENSE_DURATION_SEC = 3600;
    private static final Map<String, byte[]> keySets = new HashMap<>();
    private static final Map<String, Long> keySetTimesMs = new HashMap<>();
    private static int nextId;

    private final Map<String, Integer> sessionKeyTypes = new HashMap<>();
    private final Map<String, String> sessionKeySets = new HashMap<>();
    private String securityLevel = "L1";

    private FrameworkMediaDrm() {
    }

    public static FrameworkMediaDrm newInstance(UUID uuid) {
        if (!C.WIDEVINE_UUID.equals(uuid)) {
            throw new IllegalArgumentException("Unsupported DRM scheme: " + uuid);
        }
        return new FrameworkMediaDrm();
    }

    @Override
    public byte[] openSession() {
        return newId("session");
    }

    @Override
    public void closeSession(byte[] sessionId) {
        sessionKeyTypes.remove(new String(sessionId));
        sessionKeySets.remove(new String(sessionId));
    }

    @Override
    public KeyRequest getKeyRequest(byte[] scope, List<DrmInitData.SchemeData> schemeDatas, int keyType,
            HashMap<String, String> optionalParameters) {
        sessionKeyTypes.put(new String(scope), keyType);
        if (keyType == KEY_TYPE_RELEASE) {
            return new KeyRequest(scope, null);
        }
        DrmInitData.SchemeData schemeData = schemeDatas.get(0);
        return new KeyRequest(schemeData.data, schemeData.licenseServerUrl);
    }

    @Override
    public byte[] provideKeyResponse(byte[] scope, byte[] response) throws DeniedByServerException {
        if (response == null || response.length == 0) {
            throw new DeniedByServerException("Empty key response");
        }
        Integer keyType = sessionKeyTypes.get(new String(scope));
        synchronized (keySets) {
            if (keyType != null && keyType == KEY_TYPE_RELEASE) {
                keySets.remove(new String(scope));
                return null;
            }
            if (keyType == null || keyType != KEY_TYPE_OFFLINE) {
                return null;
            }
            byte[] keySetId = newId("keyset");
            keySets.put(new String(keySetId), response);
            keySetTimesMs.put(new String(keySetId), SystemClock.elapsedRealtime());
            sessionKeySets.put(new String(scope), new String(keySetId));
            return keySetId;
        }
    }

    @Override
    public Map<String, String> queryKeyStatus(byte[] sessionId) {
        Map<String, String> status = new HashMap<>();
        boolean offline = sessionKeySets.containsKey(new String(sessionId));
        status.put("LicenseType", offline ? "Offline" : "Streaming");
        status.put("PersistAllowed", offline ? "True" : "False");
        if (offline) {
            long keysAtMs;
            synchronized (keySets) {
                keysAtMs = keySetTimesMs.get(sessionKeySets.get(new String(sessionId)));
            }
            long leftSec = LICENSE_DURATION_SEC - (SystemClock.elapsedRealtime() - keysAtMs) / 1000;
            status.put("LicenseDurationRemaining", String.valueOf(Math.max(0, leftSec)));
            status.put("PlaybackDurationRemaining", String.valueOf(Math.max(0, leftSec)));
        }
        return status;
    }

    @Override
    public void restoreKeys(byte[] sessionId, byte[] keySetId) {
        synchronized (keySets) {
            if (!keySets.containsKey(new String(keySetId))) {
                throw new IllegalStateException("Unknown key set");
            }
        }
        sessionKeySets.put(new String(sessionId), new String(keySetId));
    }

    @Override
    public void release() {
        sessionKeyTypes.clear();
        sessionKeySets.clear();
    }

    @Override
    public String getPropertyString(String propertyName) {
        if ("securityLevel".equals(propertyName)) {
            return securityLevel;
        }
        throw new IllegalArgumentException("Unknown property: " + propertyName);
    }

    private static byte[] newId(String kind) {
        synchronized (keySets) {
            return (kind + "-" + (++nextId)).getBytes();
        }
    }
}
