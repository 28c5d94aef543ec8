package app.di;

public final class AppIds {
    /**
     * Compile-time constant: callers inline the value, so changing it requires recompiling them.
     */
    public static final int viewId = 2131296256;
}
