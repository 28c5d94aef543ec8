/*
 * PluginHandler that keeps the Preferences it is given and, on attach and detach, only checks its
 * binding for null.
 */
package app.plugin.handler;

import android.content.Context;

import app.plugin.prefs.Preferences;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;

import kotlin.jvm.internal.Intrinsics;

public final class PluginHandlerImpl implements PluginHandler {
    public final Preferences prefs;

    /**
     * The context is null-checked but not kept; only prefs is stored.
     */
    public PluginHandlerImpl(Context context, Preferences prefs) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(prefs, "prefs");
        this.prefs = prefs;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        Intrinsics.checkParameterIsNotNull(binding, "flutterPluginBinding");
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        Intrinsics.checkParameterIsNotNull(binding, "binding");
    }
}
