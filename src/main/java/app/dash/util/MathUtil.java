package app.dash.util;

public final class MathUtil {

    private MathUtil() {
    }

    /** The quotient rounded up, for a positive divisor. */
    public static long ceilDivide(long numerator, long denominator) {
        return (numerator + denominator - 1) / denominator;
    }
}
