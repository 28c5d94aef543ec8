package com.briridor.exoplayer.com.google.android.exoplayer.util;

import android.os.Build;

import java.net.HttpURLConnection;

/** Stand-in for ExoPlayer 1's Util (as repackaged for the SDK): the helpers that the SDK's key fetcher calls. */
public final class Util {
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private Util() {
    }

    /** The library's user agent, in the form the SDK's caller takes it, without arguments. */
    public static String getUserAgent() {
        return "ExoPlayerLib/1.5 (Linux;Android " + Build.VERSION.RELEASE + ")";
    }

    /**
     * The library ends a half-read response stream here on API 19 and 20 only, to work around a
     * platform bug; this app's minimum API is 21, so there is nothing to do.
     */
    public static void maybeTerminateInputStream(HttpURLConnection connection, long bytesRemaining) {
    }
}
