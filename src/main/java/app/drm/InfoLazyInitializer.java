package app.drm;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import player.drm.DrmInfoHolder;

/**
 * Takes no arguments and asks the given scope for a DrmInfoHolder each time invoke() runs, passing the
 * stored qualifier and parameters.
 */
public final class InfoLazyInitializer extends Lambda implements kotlin.jvm.functions.Function0 {
    public final org.koin.core.scope.Scope scope;
    public final org.koin.core.qualifier.Qualifier qualifier;
    public final kotlin.jvm.functions.Function0 parameters;

    public InfoLazyInitializer(org.koin.core.scope.Scope scope, org.koin.core.qualifier.Qualifier qualifier, kotlin.jvm.functions.Function0 parameters) {
        super(0);
        this.scope = scope;
        this.qualifier = qualifier;
        this.parameters = parameters;
    }

    @Override
    public final Object invoke() {
        return scope.get(Reflection.getOrCreateKotlinClass(DrmInfoHolder.class), qualifier, parameters);
    }
}
