/*
 * Koin factory lambda that builds PluginSettings from a Context, Preferences and ActionSpec
 * resolved in the scope it receives. ModuleInit registers it as the singleton behind
 * PluginContract, so it runs once per Koin start.
 */
package app.plugin.di;

import android.content.Context;

import app.plugin.PluginSettings;
import app.plugin.prefs.Preferences;

import channel.bridge.ActionSpec;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

public final class ContextDefinition extends Lambda<PluginSettings> implements Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, PluginSettings> {
    public static final ContextDefinition INSTANCE = new ContextDefinition();

    public ContextDefinition() {
        super(2);
    }

    @Override
    public final PluginSettings invoke(org.koin.core.scope.Scope $this$factory, org.koin.core.parameter.DefinitionParameters it) {
        Intrinsics.checkParameterIsNotNull($this$factory, "$receiver");
        Intrinsics.checkParameterIsNotNull(it, "it");
        return new PluginSettings(
                (Context) $this$factory.get(Reflection.getOrCreateKotlinClass(Context.class), null, null),
                (Preferences) $this$factory.get(Reflection.getOrCreateKotlinClass(Preferences.class), null, null),
                (ActionSpec) $this$factory.get(Reflection.getOrCreateKotlinClass(ActionSpec.class), null, null));
    }
}
