package com.google.android.exoplayer2.upstream;

import android.net.Uri;

/** Stand-in for ExoPlayer 2.14.1's DataSpec: a uri with the byte range to read from it. */
public final class DataSpec {
    public static final int FLAG_ALLOW_GZIP = 1;

    public final Uri uri;
    public final byte[] httpBody;
    public final long position;
    public final long length;
    public final int flags;

    public DataSpec(Uri uri) {
        this(uri, 0, -1);
    }

    public DataSpec(Uri uri, long position, long length) {
        this(uri, null, position, length, 0);
    }

    private DataSpec(Uri uri, byte[] httpBody, long position, long length, int flags) {
        this.uri = uri;
        this.httpBody = httpBody;
        this.position = position;
        this.length = length;
        this.flags = flags;
    }

    public Builder buildUpon() {
        return new Builder(this);
    }

    public static final class Builder {
        private Uri uri;
        private final byte[] httpBody;
        private final long position;
        private final long length;
        private final int flags;

        private Builder(DataSpec dataSpec) {
            uri = dataSpec.uri;
            httpBody = dataSpec.httpBody;
            position = dataSpec.position;
            length = dataSpec.length;
            flags = dataSpec.flags;
        }

        public Builder setUri(String uriString) {
            this.uri = Uri.parse(uriString);
            return this;
        }

        public DataSpec build() {
            return new DataSpec(uri, httpBody, position, length, flags);
        }
    }
}
