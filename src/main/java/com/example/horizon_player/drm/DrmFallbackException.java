package com.example.horizon_player.drm;

import m.u.d.j_2;

public final class DrmFallbackException extends Exception {
    public DrmFallbackException(Throwable cause) {
        super(cause);
        j_2.f(cause, "cause");
    }
}
