package com.briridor.exoplayer.com.google.android.exoplayer.upstream;

import android.net.Uri;

/** Stand-in for ExoPlayer 1's DataSpec (as repackaged for the SDK): a uri with the byte range to read. */
public final class DataSpec {
    public static final int FLAG_ALLOW_GZIP = 1;

    public final Uri uri;
    public final byte[] postBody;
    public final long absoluteStreamPosition;
    public final long position;
    public final long length;
    public final String key;
    public final int flags;

    public DataSpec(Uri uri, long absoluteStreamPosition, long length, String key) {
        this.uri = uri;
        this.postBody = null;
        this.absoluteStreamPosition = absoluteStreamPosition;
        this.position = absoluteStreamPosition;
        this.length = length;
        this.key = key;
        this.flags = 0;
    }
}
