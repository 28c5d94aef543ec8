/*
 * Holds the preferences and resource provider and is registered in Koin under the PluginContract
 * type; the context is checked for null but not kept.
 */
package app.plugin;

import android.content.Context;

import app.plugin.prefs.Preferences;
import channel.bridge.ActionSpec;

import kotlin.jvm.internal.Intrinsics;

public final class PluginSettings implements PluginContract {
    public final ActionSpec resourceProvider;
    public final Preferences prefs;

    /**
     * All three arguments must be non-null, or the checks throw before any field is set.
     */
    public PluginSettings(Context context, Preferences prefs, ActionSpec resourceProvider) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(prefs, "prefs");
        Intrinsics.checkParameterIsNotNull(resourceProvider, "resourceProvider");
        this.prefs = prefs;
        this.resourceProvider = resourceProvider;
    }
}
