/*
 * Zero-argument function that asks a Koin scope for a PluginHandler each time it is invoked;
 * PluginEntry wraps it in a lazy so that lookup runs only once.
 */
package app.plugin;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import app.plugin.handler.PluginHandler;

public final class ResolveDelegate extends Lambda implements Function0 {
    public final org.koin.core.scope.Scope scope;
    public final org.koin.core.qualifier.Qualifier qualifier;
    public final Function0 parameters;

    public ResolveDelegate(org.koin.core.scope.Scope scope, org.koin.core.qualifier.Qualifier qualifier, Function0 parameters) {
        super(0);
        this.scope = scope;
        this.qualifier = qualifier;
        this.parameters = parameters;
    }

    @Override
    public final Object invoke() {
        return this.scope.get(Reflection.getOrCreateKotlinClass(PluginHandler.class), this.qualifier, this.parameters);
    }
}
