/*
 * Deferred lookup of the PluginHost in a captured Koin scope, with an optional qualifier and
 * parameter supplier.
 */
package com.melvato.horizonx;

import app.flutter.plugin.PluginHost;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class KoinLookupPluginBridge extends Lambda<PluginHost> implements Function0<PluginHost> {
    public final Qualifier $qualifier;
    public final Scope $this_inject;
    public final Function0 $parameters;

    public KoinLookupPluginBridge(Scope scope, Qualifier qualifier, Function0 parameters) {
        super(0);
        this.$this_inject = scope;
        this.$qualifier = qualifier;
        this.$parameters = parameters;
    }

    @Override
    public final PluginHost invoke() {
        Scope scope = this.$this_inject;
        // MainActivity caches the result in a Lazy, so configureFlutterEngine() and
        // cleanUpFlutterEngine() attach and detach the same host.
        return (PluginHost) scope.get(Reflection.getOrCreateKotlinClass(PluginHost.class), this.$qualifier, this.$parameters);
    }
}
