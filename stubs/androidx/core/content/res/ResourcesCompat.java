package androidx.core.content.res;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Stand-in for androidx.core's ResourcesCompat (core): hands on to the framework's font resources.
 */
public final class ResourcesCompat {
    public static Typeface getFont(Context context, int id) {
        return context.getResources().getFont(id);
    }
}
