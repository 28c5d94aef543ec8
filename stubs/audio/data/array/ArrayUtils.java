// Stand-in for the speech vendor's audio toolkit (not served): array slices.
package audio.data.array;

import java.util.Arrays;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static short[] subArray(short[] array, int offset, int length) {
        return Arrays.copyOfRange(array, offset, offset + length);
    }
}
