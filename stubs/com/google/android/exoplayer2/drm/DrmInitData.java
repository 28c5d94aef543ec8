package com.google.android.exoplayer2.drm;

import com.google.android.exoplayer2.C;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Stand-in for ExoPlayer 2.14.1's DrmInitData: the protection schemes of a format, each with its init data. */
public final class DrmInitData {
    public final String schemeType;
    public final int schemeDataCount;
    private final SchemeData[] schemeDatas;

    public DrmInitData(String schemeType, List<SchemeData> schemeDatas) {
        this.schemeType = schemeType;
        this.schemeDatas = schemeDatas.toArray(new SchemeData[0]);
        this.schemeDataCount = this.schemeDatas.length;
    }

    public SchemeData get(int index) {
        return schemeDatas[index];
    }

    public static final class SchemeData {
        public final UUID uuid;
        public final String licenseServerUrl;
        public final String mimeType;
        public final byte[] data;

        public SchemeData(UUID uuid, String licenseServerUrl, String mimeType, byte[] data) {
            this.uuid = uuid;
            this.licenseServerUrl = licenseServerUrl;
            this.mimeType = mimeType;
            this.data = data;
        }

        public boolean matches(UUID schemeUuid) {
            return C.UUID_NIL.equals(uuid) || schemeUuid.equals(uuid);
        }

        public boolean hasData() {
            return data != null;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof SchemeData)) {
                return false;
            }
            SchemeData that = (SchemeData) other;
            return uuid.equals(that.uuid) && String.valueOf(mimeType).equals(String.valueOf(that.mimeType))
                    && Arrays.equals(data, that.data);
        }

        @Override
        public int hashCode() {
            return 31 * uuid.hashCode() + Arrays.hashCode(data);
        }
    }
}
