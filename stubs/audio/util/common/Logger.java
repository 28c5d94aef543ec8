// Stand-in for the speech vendor's audio toolkit (not served): logs under the caller's class name.
package audio.util.common;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    private static String tag(Object source) {
        return source instanceof Class ? ((Class<?>) source).getSimpleName() : source.getClass().getSimpleName();
    }

    public static void debug(Object source, String message) {
        Log.d(tag(source), message);
    }

    public static void info(Object source, String message) {
        Log.i(tag(source), message);
    }

    public static void warn(Object source, String message) {
        Log.w(tag(source), message);
    }

    public static void error(Object source, String message) {
        Log.e(tag(source), message);
    }
}
