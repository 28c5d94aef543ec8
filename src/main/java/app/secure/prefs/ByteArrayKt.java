/*
 * Helpers that measure a byte array up to its last non-zero byte.
 */
package app.secure.prefs;

public final class ByteArrayKt {

/**
 * Same as effectiveLength, with the same result and the same exception.
 */
public static final int trimmedLength(byte[] bytes) {
  return effectiveLength(bytes);
}

// Length of the array without its trailing zero bytes.
public static final int effectiveLength(byte[] bytes) {
  int size = bytes.length;
  // Scans from the end. For example, {5,0,7,0,0} stops at index 2 and returns 3. An empty or
  // all-zero array throws.
  if (1 <= size) {
    int offset = 1;
    while (true) {
      int index = size - offset;
      if (bytes[index] != (byte) 0) {
        return index + 1;
      }
      if (offset == size) {
        break;
      }
      offset++;
    }
  }
  throw new IllegalStateException("No non-0 bytes found (size: " + bytes.length + ')');
}
}
