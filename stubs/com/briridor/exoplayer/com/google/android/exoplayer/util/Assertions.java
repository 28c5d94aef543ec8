package com.briridor.exoplayer.com.google.android.exoplayer.util;

import android.text.TextUtils;

/** Stand-in for ExoPlayer 1's Assertions (as repackaged for the SDK): argument checks. */
public final class Assertions {
    private Assertions() {
    }

    public static String checkNotEmpty(String string) {
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException();
        }
        return string;
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
