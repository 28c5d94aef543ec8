package com.briridor.virtuososdk.utility.logger;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.logging.Level;

/**
 * The SDK's logger. Callers share the one instance, Log, ask shouldLog(level) before building a
 * message, and pass printf-style arguments; a trailing Throwable is logged with its stack trace.
 */
public final class CnCLogger {

    public static final CnCLogger Log = new CnCLogger("CnCLogger");

    private final String tag;
    private volatile Level level = Level.INFO;

    private CnCLogger(String tag) {
        this.tag = tag;
    }

    /** A debuggable application logs from VERBOSE up, any other from INFO up. */
    public void init(Context context) {
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        level = debuggable ? Level.FINEST : Level.INFO;
    }

    public boolean shouldLog(Level messageLevel) {
        return messageLevel.intValue() >= level.intValue();
    }

    public void verbose(String message, Object... args) {
        write(Level.FINEST, message, args);
    }

    public void debug(String message, Object... args) {
        write(Level.CONFIG, message, args);
    }

    public void info(String message, Object... args) {
        write(Level.INFO, message, args);
    }

    public void warn(String message, Object... args) {
        write(Level.WARNING, message, args);
    }

    public void error(String message, Object... args) {
        write(Level.SEVERE, message, args);
    }

    /** The android.util.Log priority of a level, on the scale of CommonUtil.CnCLogLevel. */
    private static int priority(Level messageLevel) {
        int value = messageLevel.intValue();
        if (value <= Level.FINEST.intValue()) {
            return android.util.Log.VERBOSE;
        }
        if (value <= Level.CONFIG.intValue()) {
            return android.util.Log.DEBUG;
        }
        if (value <= Level.INFO.intValue()) {
            return android.util.Log.INFO;
        }
        return value <= Level.WARNING.intValue() ? android.util.Log.WARN : android.util.Log.ERROR;
    }

    private void write(Level messageLevel, String message, Object... args) {
        if (!shouldLog(messageLevel)) {
            return;
        }
        Throwable thrown = null;
        int count = args.length;
        if (count > 0 && args[count - 1] instanceof Throwable) {
            thrown = (Throwable) args[--count];
        }
        String text = message;
        if (count > 0) {
            Object[] formatArgs = new Object[count];
            System.arraycopy(args, 0, formatArgs, 0, count);
            text = message != null && message.contains("%") ? String.format(message, formatArgs) : message + " " + java.util.Arrays.toString(formatArgs);
        }
        android.util.Log.println(priority(messageLevel), tag, thrown == null ? String.valueOf(text) : text + "\n" + android.util.Log.getStackTraceString(thrown));
    }
}
