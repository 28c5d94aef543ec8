// Stand-in for the speech vendor's audio toolkit (not served): argument and state checks.
package audio.util.common.check;

public final class Checker {
    private Checker() {
    }

    public static void checkArgNotNull(String name, Object value) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }

    public static void checkArg(String name, String expected, boolean ok) {
        if (!ok) {
            throw new IllegalArgumentException(name + " must be " + expected);
        }
    }

    public static void checkState(Object source, boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }
}
