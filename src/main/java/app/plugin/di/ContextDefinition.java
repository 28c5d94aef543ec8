package app.plugin.di;

import android.content.Context;

import app.plugin.PluginSettings;
import app.plugin.prefs.Preferences;

import channel.bridge.ActionSpec;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

/**
 * Builds PluginSettings, resolving each constructor dependency from the scope it is invoked on.
 */
public final class ContextDefinition extends Lambda<PluginSettings> implements Function2<q.d.b.l.a, q.d.b.i.a, PluginSettings> {
    public static final ContextDefinition INSTANCE = new ContextDefinition();

    public ContextDefinition() {
        super(2);
    }

    @Override
    public final PluginSettings invoke(q.d.b.l.a $this$factory, q.d.b.i.a it) {
        Intrinsics.checkParameterIsNotNull($this$factory, "$receiver");
        Intrinsics.checkParameterIsNotNull(it, "it");
        // Dependencies are fetched positionally in the order Context, Preferences, ActionSpec. A
        // result of any other type fails its cast with a ClassCastException.
        return new PluginSettings(
                (Context) $this$factory.d(Reflection.getOrCreateKotlinClass(Context.class), null, null),
                (Preferences) $this$factory.d(Reflection.getOrCreateKotlinClass(Preferences.class), null, null),
                (ActionSpec) $this$factory.d(Reflection.getOrCreateKotlinClass(ActionSpec.class), null, null));
    }
}
