/*
 * Glide cache-key updater for a DiskCacheStrategy option. It writes nothing into the digest, so
 * the option's value does not change the cache key. Its only work is the null checks on its three
 * arguments.
 */
package app.widget;

import java.security.MessageDigest;

import org.jetbrains.annotations.NotNull;

public final class NoOpKeyUpdater implements com.bumptech.glide.load.Option.CacheKeyUpdater<com.bumptech.glide.load.engine.DiskCacheStrategy> {
    @Override
    public void update(@NotNull byte[] keyBytes, @NotNull com.bumptech.glide.load.engine.DiskCacheStrategy value, @NotNull MessageDigest messageDigest) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(keyBytes, "keyBytes");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "value");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(messageDigest, "messageDigest");
    }
}
