package com.google.android.exoplayer2;

import com.google.android.exoplayer2.drm.DrmInitData;

/** Stand-in for ExoPlayer 2.14.1's Format: the fields that the project and the DASH parser read. */
public final class Format {
    public static final int NO_VALUE = -1;

    public final String id;
    public final String language;
    public final int roleFlags;
    public final int bitrate;
    public final String codecs;
    public final String containerMimeType;
    public final String sampleMimeType;
    public final DrmInitData drmInitData;
    public final int width;
    public final int height;

    private Format(Builder builder) {
        id = builder.id;
        language = builder.language;
        roleFlags = builder.roleFlags;
        bitrate = builder.bitrate;
        codecs = builder.codecs;
        containerMimeType = builder.containerMimeType;
        sampleMimeType = builder.sampleMimeType;
        drmInitData = builder.drmInitData;
        width = builder.width;
        height = builder.height;
    }

    public Builder buildUpon() {
        return new Builder().setId(id).setLanguage(language).setRoleFlags(roleFlags).setPeakBitrate(bitrate)
                .setCodecs(codecs).setContainerMimeType(containerMimeType).setSampleMimeType(sampleMimeType)
                .setDrmInitData(drmInitData).setWidth(width).setHeight(height);
    }

    public Format copyWithDrmInitData(DrmInitData drmInitData) {
        return buildUpon().setDrmInitData(drmInitData).build();
    }

    @Override
    public String toString() {
        return "Format(" + id + ", " + containerMimeType + ", " + sampleMimeType + ", " + codecs + ", " + bitrate
                + ", " + language + ", [" + width + ", " + height + "])";
    }

    public static final class Builder {
        private String id;
        private String language;
        private int roleFlags;
        private int bitrate = NO_VALUE;
        private String codecs;
        private String containerMimeType;
        private String sampleMimeType;
        private DrmInitData drmInitData;
        private int width = NO_VALUE;
        private int height = NO_VALUE;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public Builder setRoleFlags(int roleFlags) {
            this.roleFlags = roleFlags;
            return this;
        }

        public Builder setPeakBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public Builder setCodecs(String codecs) {
            this.codecs = codecs;
            return this;
        }

        public Builder setContainerMimeType(String containerMimeType) {
            this.containerMimeType = containerMimeType;
            return this;
        }

        public Builder setSampleMimeType(String sampleMimeType) {
            this.sampleMimeType = sampleMimeType;
            return this;
        }

        public Builder setDrmInitData(DrmInitData drmInitData) {
            this.drmInitData = drmInitData;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Format build() {
            return new Format(this);
        }
    }
}
