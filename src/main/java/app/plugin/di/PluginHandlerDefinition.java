/*
 * Koin factory lambda that builds PluginHandlerImpl from a Context and Preferences resolved in the
 * scope it receives. ModuleInit registers it as the single PluginHandler, which ResolveDelegate
 * later looks up for PluginEntry.
 */
package app.plugin.di;

import android.content.Context;

import app.plugin.handler.PluginHandlerImpl;
import app.plugin.prefs.Preferences;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

public final class PluginHandlerDefinition extends Lambda<PluginHandlerImpl> implements Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, PluginHandlerImpl> {
    public static final PluginHandlerDefinition INSTANCE = new PluginHandlerDefinition();

    public PluginHandlerDefinition() {
        super(2);
    }

    @Override
    public final PluginHandlerImpl invoke(org.koin.core.scope.Scope $this$factory, org.koin.core.parameter.DefinitionParameters it) {
        Intrinsics.checkParameterIsNotNull($this$factory, "$receiver");
        Intrinsics.checkParameterIsNotNull(it, "it");
        return new PluginHandlerImpl(
                (Context) $this$factory.get(Reflection.getOrCreateKotlinClass(Context.class), null, null),
                (Preferences) $this$factory.get(Reflection.getOrCreateKotlinClass(Preferences.class), null, null));
    }
}
