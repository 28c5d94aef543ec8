/*
 * Kotlin zero-argument function that, when invoked, asks the held Koin scope for the ActionSpec
 * instance matching the stored qualifier and parameters function; qualifier and parameters may be
 * null, and it serves as the initializer of a lazy value.
 */
package com.example.horizon_chromecast;

import channel.bridge.ActionSpec;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

public final class CastInstanceResolver extends Lambda implements Function0 {
    public final org.koin.core.scope.Scope scope;

    public final org.koin.core.qualifier.Qualifier qualifier;

    public final Function0 parameters;

    public CastInstanceResolver(org.koin.core.scope.Scope scope, org.koin.core.qualifier.Qualifier qualifier, Function0 parameters) {
        super(0);
        this.scope = scope;
        this.qualifier = qualifier;
        this.parameters = parameters;
    }

    @Override
    public final Object invoke() {
        return this.scope.get(Reflection.getOrCreateKotlinClass(ActionSpec.class), this.qualifier, this.parameters);
    }
}
