/*
 * Koin factory lambda that builds PreferencesImpl from the Context in the scope it receives;
 * ModuleInit registers it as the single Preferences.
 */
package app.plugin.di;

import android.content.Context;

import app.plugin.prefs.PreferencesImpl;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

public final class PrefsDefinition extends Lambda<PreferencesImpl> implements Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, PreferencesImpl> {
    public static final PrefsDefinition INSTANCE = new PrefsDefinition();

    public PrefsDefinition() {
        super(2);
    }

    @Override
    public final PreferencesImpl invoke(org.koin.core.scope.Scope $this$factory, org.koin.core.parameter.DefinitionParameters it) {
        Intrinsics.checkParameterIsNotNull($this$factory, "$receiver");
        Intrinsics.checkParameterIsNotNull(it, "it");
        return new PreferencesImpl((Context) $this$factory.get(Reflection.getOrCreateKotlinClass(Context.class), null, null));
    }
}
