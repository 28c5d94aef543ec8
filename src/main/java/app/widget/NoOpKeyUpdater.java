package app.widget;

import java.security.MessageDigest;

import org.jetbrains.annotations.NotNull;

/**
 * Adds nothing to the digest; apart from the null checks, no argument affects the result.
 */
public final class NoOpKeyUpdater implements f.d.a.m.g_2.b<f.d.a.m.n.j_2> {
    @Override
    public void a(@NotNull byte[] keyBytes, @NotNull f.d.a.m.n.j_2 value, @NotNull MessageDigest messageDigest) {
        m.u.d.j_2.f(keyBytes, "keyBytes");
        m.u.d.j_2.f(value, "value");
        m.u.d.j_2.f(messageDigest, "messageDigest");
    }
}
