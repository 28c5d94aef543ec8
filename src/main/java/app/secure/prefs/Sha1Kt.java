package app.secure.prefs;

import java.security.MessageDigest;
import java.util.Arrays;

import m.u.d.v;

public final class Sha1Kt {

/**
 * Encodes the string with the charset in m.b0.c.a before hashing, so the digest depends on that
 * charset.
 */
public static final String sha1(String str) {
  m.u.d.j_2.f(str, "$this$sha1");
  byte[] bytes = str.getBytes(m.b0.c.a);
  m.u.d.j_2.d(bytes, "(this as java.lang.String).getBytes(charset)");
  return digestSha1(bytes);
}

/**
 * SHA-1 always yields 20 bytes, so the result is 40 lowercase hex characters.
 */
public static final String digestSha1(byte[] bytes) {
  try {
    m.u.d.j_2.f(bytes, "$this$sha1");
    MessageDigest digest = MessageDigest.getInstance("SHA-1");
    byte[] encoded = digest.digest(bytes);
    m.u.d.j_2.b(encoded, "encoded");
    return toHex(encoded);
  } catch (Throwable thrown) {
    // Checked exceptions such as NoSuchAlgorithmException pass through without being wrapped.
    throw rethrowUnchecked(thrown);
  }
}

public static final String toHex(byte[] bytes) {
  m.u.d.j_2.f(bytes, "$this$stringify");
  StringBuilder builder = new StringBuilder();
  int length = bytes.length;
  for (int i = 0; i < length; i++) {
    byte value = bytes[i];
    v companion = v.a;
    Object[] args = {Byte.valueOf(value)};
    // Formatting a Byte with %x treats negative values as unsigned. For example, -1 gives "ff" and
    // 10 gives "0a".
    String format = String.format("%02x", Arrays.copyOf(args, args.length));
    m.u.d.j_2.d(format, "java.lang.String.format(format, *args)");
    builder.append(format);
  }
  String hex = builder.toString();
  m.u.d.j_2.d(hex, "StringBuilder().apply(builderAction).toString()");
  return hex;
}

// Rethrows any throwable (including checked exceptions) without declaring it.
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
  throw (T) thrown;
}
}
