/*
 * Immutable pair of a SecretKey, which must be non-null at construction, and a flag named
 * allowFallback. The shown code only stores the two values and returns them.
 */
package app.secure.prefs;

import javax.crypto.SecretKey;

public final class KeyHolder {
  public final SecretKey key;
  public final boolean allowFallback;

  public KeyHolder(SecretKey key, boolean allowFallback) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(key, "key");
    this.key = key;
    this.allowFallback = allowFallback;
  }

  public final SecretKey getKey() {
    return key;
  }

  public final boolean isAllowFallback() {
    return allowFallback;
  }
}
