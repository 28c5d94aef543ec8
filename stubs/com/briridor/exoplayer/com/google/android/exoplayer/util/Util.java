package com.briridor.exoplayer.com.google.android.exoplayer.util;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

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

    public static boolean areEqual(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    /** POSTs the data with the request properties and returns the response body. */
    public static byte[] executePost(String url, byte[] data, Map<String, String> requestProperties) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(data != null);
            connection.setDoInput(true);
            if (requestProperties != null) {
                for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                    connection.setRequestProperty(property.getKey(), property.getValue());
                }
            }
            if (data != null) {
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, read);
                }
                return body.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
