/*
 * Reads and writes typed player preferences in one SharedPreferences file that Provider opens
 * lazily on first use. The runtime type of the default or value picks the accessor. Boolean,
 * Float, Long, Integer and String are handled, and anything else, null included, ends in a thrown
 * Exception. put delegates to putValue with async false.
 */
package player.settings;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

public final class PlayerSettings {
    /**
     * Kotlin lazy calls Provider on the first getValue and then returns that same
     * SharedPreferences.
     */
    public final Lazy<SharedPreferences> sharedPreferences;

    public PlayerSettings(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.sharedPreferences = LazyKt.lazy(new Provider(context));
    }

    /**
     * Checks run in the order Boolean, Float, Long, Integer, String. get("speed", 1.0f) reads with
     * getFloat, while get("speed", 1.0) passes a Double, matches none and throws "Unknown type
     * 1.0". A stored value of another type makes the SharedPreferences getter throw
     * ClassCastException.
     */
    public final <T> T get(String key, T defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        if (defaultValue instanceof Boolean) {
            return (T) Boolean.valueOf(sharedPreferences.getValue().getBoolean(key, (Boolean) defaultValue));
        }else if (defaultValue instanceof Float) {
            return (T) Float.valueOf(sharedPreferences.getValue().getFloat(key, ((Number) defaultValue).floatValue()));
        }else if (defaultValue instanceof Long) {
            return (T) Long.valueOf(sharedPreferences.getValue().getLong(key, ((Number) defaultValue).longValue()));
        }else if (defaultValue instanceof Integer) {
            return (T) Integer.valueOf(sharedPreferences.getValue().getInt(key, ((Number) defaultValue).intValue()));
        }else if (defaultValue instanceof String) {
            return (T)sharedPreferences.getValue().getString(key, defaultValue.toString());
        }else{
            throw sneakyThrow(new Exception("Unknown type " + defaultValue));
        }
    }

    public final <T> void put(String key, T value) {
        Intrinsics.checkNotNullParameter(key, "key");
        // With async false, every branch of putValue ends in apply().
        putValue(key, value, false);
    }

    public final <T> void putValue(String key, T value, boolean async) {
        Intrinsics.checkNotNullParameter(key, "key");
        SharedPreferences.Editor editor;
        if (value instanceof Boolean) {
            editor = sharedPreferences.getValue().edit();
            Intrinsics.checkNotNullExpressionValue(editor, "editor");
            editor.putBoolean(key, (Boolean) value);
            if (async) {
                editor.commit();
                return;
            }
        } else if (value instanceof Float) {
            editor = sharedPreferences.getValue().edit();
            Intrinsics.checkNotNullExpressionValue(editor, "editor");
            editor.putFloat(key, ((Number) value).floatValue());
            if (async) {
                editor.commit();
                return;
            }
        } else if (value instanceof Long) {
            editor = sharedPreferences.getValue().edit();
            Intrinsics.checkNotNullExpressionValue(editor, "editor");
            editor.putLong(key, ((Number) value).longValue());
            if (async) {
                editor.commit();
                return;
            }
        } else if (value instanceof Integer) {
            editor = sharedPreferences.getValue().edit();
            Intrinsics.checkNotNullExpressionValue(editor, "editor");
            editor.putInt(key, ((Number) value).intValue());
            if (async) {
                editor.commit();
                return;
            }
        } else if (value instanceof String) {
            editor = sharedPreferences.getValue().edit();
            Intrinsics.checkNotNullExpressionValue(editor, "editor");
            editor.putString(key, value.toString());
            if (async) {
                editor.commit();
                return;
            }
        } else {
            throw sneakyThrow(new Exception("Unknown type " + value));
        }

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a get right after put already sees the value.
        editor.apply();
    }

    // Throws a checked exception without declaring it
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The cast to E is erased, so the original Throwable is thrown unchanged. The return type
        // only lets callers write throw sneakyThrow(...) so the compiler sees the branch end, and
        // no value is ever returned.
        throw (E) thrown;
    }
}
