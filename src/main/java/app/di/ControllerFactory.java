/*
 * Koin definition function that builds a DrmSessionExceptionHandler from two dependencies taken
 * from the calling scope. ModuleConfig registers it as a single definition.
 */
package app.di;

import channel.bridge.ErrorReporter;
import player.drm.DrmInfoHolder;
import player.drm.DrmSessionExceptionHandler;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

public final class ControllerFactory extends Lambda<DrmSessionExceptionHandler> implements Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, DrmSessionExceptionHandler> {
    public static final ControllerFactory INSTANCE = new ControllerFactory();

    public ControllerFactory() {
        super(2);
    }

    @Override
    public final DrmSessionExceptionHandler invoke(org.koin.core.scope.Scope scope, org.koin.core.parameter.DefinitionParameters parameters) {
        Intrinsics.checkNotNullParameter(scope, "$receiver");
        Intrinsics.checkNotNullParameter(parameters, "it");
        // Each scope.get looks the type up by class, with no qualifier and no parameters. The
        // DrmInfoHolder therefore comes from the single definition in ModuleConfig and is shared.
        // Resolution fails if no ErrorReporter definition can be found.
        return new DrmSessionExceptionHandler((DrmInfoHolder) scope.get(Reflection.getOrCreateKotlinClass(DrmInfoHolder.class), null, null), (ErrorReporter) scope.get(Reflection.getOrCreateKotlinClass(ErrorReporter.class), null, null));
    }
}
