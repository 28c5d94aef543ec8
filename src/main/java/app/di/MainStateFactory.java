/*
 * Koin definition function that ignores its scope and parameters and returns a new DrmInfoHolder.
 * ModuleConfig registers it as a single definition, so ControllerFactory and other lookups share
 * the instance it creates.
 */
package app.di;

import player.drm.DrmInfoHolder;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class MainStateFactory extends Lambda<DrmInfoHolder> implements Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, DrmInfoHolder> {
    public static final MainStateFactory INSTANCE = new MainStateFactory();

    public MainStateFactory() {
        super(2);
    }

    @Override
    public final DrmInfoHolder invoke(org.koin.core.scope.Scope scope, org.koin.core.parameter.DefinitionParameters parameters) {
        Intrinsics.checkNotNullParameter(scope, "$receiver");
        Intrinsics.checkNotNullParameter(parameters, "it");
        // Neither argument is used, so each call yields a freshly constructed holder.
        return new DrmInfoHolder();
    }
}
