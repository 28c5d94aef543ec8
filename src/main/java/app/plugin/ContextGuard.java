/*
 * Singleton with one check that throws when the context is null and otherwise does nothing.
 */
package app.plugin;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class ContextGuard {
    public static final ContextGuard INSTANCE = new ContextGuard();

    public final void requireContext(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
    }
}
