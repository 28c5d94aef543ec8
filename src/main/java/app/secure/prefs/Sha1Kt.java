/*
 * Computes SHA-1 as lowercase hex. sha1 turns a string into bytes and passes them to digestSha1,
 * which hashes them and formats the digest with toHex. Any exception in the digest step is
 * rethrown as is, without wrapping.
 */
package app.secure.prefs;

import java.security.MessageDigest;
import java.util.Arrays;


public final class Sha1Kt {

/**
 * Encodes the string with the charset in kotlin.text.Charsets.UTF_8 before hashing, so the digest depends on that
 * charset.
 */
public static final String sha1(String str) {
  kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "$this$sha1");
  byte[] bytes = str.getBytes(kotlin.text.Charsets.UTF_8);
  kotlin.jvm.internal.Intrinsics.checkNotNull(bytes, "(this as java.lang.String).getBytes(charset)");
  return digestSha1(bytes);
}

public static final String digestSha1(byte[] bytes) {
  try {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(bytes, "$this$sha1");
    // If the algorithm is unavailable, the checked NoSuchAlgorithmException goes out through
    // rethrowUnchecked.
    MessageDigest digest = MessageDigest.getInstance("SHA-1");
    byte[] encoded = digest.digest(bytes);
    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(encoded, "encoded");
    return toHex(encoded);
  } catch (Throwable thrown) {
    // rethrowUnchecked never returns. The throw keyword only satisfies the language's rule that
    // every path must return or throw.
    throw rethrowUnchecked(thrown);
  }
}

public static final String toHex(byte[] bytes) {
  kotlin.jvm.internal.Intrinsics.checkNotNullParameter(bytes, "$this$stringify");
  StringBuilder builder = new StringBuilder();
  int length = bytes.length;
  for (int i = 0; i < length; i++) {
    byte value = bytes[i];
    Object[] args = {Byte.valueOf(value)};
    // %02x formats a Byte as its unsigned value, so -1 gives "ff" and 10 gives "0a". A 20-byte
    // SHA-1 digest therefore yields 40 characters.
    String format = String.format("%02x", Arrays.copyOf(args, args.length));
    kotlin.jvm.internal.Intrinsics.checkNotNull(format, "java.lang.String.format(format, *args)");
    builder.append(format);
  }
  String hex = builder.toString();
  kotlin.jvm.internal.Intrinsics.checkNotNull(hex, "StringBuilder().apply(builderAction).toString()");
  return hex;
}

// Rethrows any throwable (including checked exceptions) without declaring it.
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
  throw (T) thrown;
}
}
