/*
 * Resolves an ActionSpec from the given Koin scope with the stored qualifier and parameters,
 * serving as the initializer of a Kotlin Lazy.
 */
package app.cast.player;

import channel.bridge.ActionSpec;

import kotlin.jvm.internal.Reflection;

public final class KoinLazyInit extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final org.koin.core.scope.Scope scope;
    public final org.koin.core.qualifier.Qualifier qualifier;
    public final kotlin.jvm.functions.Function0 parameters;

    public KoinLazyInit(org.koin.core.scope.Scope scope, org.koin.core.qualifier.Qualifier qualifier, kotlin.jvm.functions.Function0 parameters) {
        super(0);
        this.scope = scope;
        this.qualifier = qualifier;
        this.parameters = parameters;
    }

    @Override
    public final Object invoke() {
        // Runs on the Lazy's first access; null qualifier and parameters resolve the unqualified
        // definition.
        return this.scope.get(Reflection.getOrCreateKotlinClass(ActionSpec.class), this.qualifier, this.parameters);
    }
}
