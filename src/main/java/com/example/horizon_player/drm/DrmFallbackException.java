/*
 * Checked exception that wraps a cause; passing a null cause makes construction throw.
 */
package com.example.horizon_player.drm;

import kotlin.jvm.internal.Intrinsics;

public final class DrmFallbackException extends Exception {
    public DrmFallbackException(Throwable cause) {
        super(cause);
        Intrinsics.checkNotNullParameter(cause, "cause");
    }
}
