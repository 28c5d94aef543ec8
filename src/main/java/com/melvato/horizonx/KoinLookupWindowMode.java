/*
 * MainActivity holds this in a Lazy whose value receives multi-window state from onResume() and
 * onMultiWindowModeChanged(). The first of those calls triggers the Koin lookup.
 */
package com.melvato.horizonx;

import app.plugins.MultiWindowModePlugin;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

/**
 * Deferred Koin lookup of MultiWindowModePlugin in the given scope, with optional qualifier and
 * parameters.
 */
public final class KoinLookupWindowMode extends Lambda<MultiWindowModePlugin> implements Function0<MultiWindowModePlugin> {
    public final Qualifier $qualifier;
    public final Scope $this_inject;
    public final Function0 $parameters;

    public KoinLookupWindowMode(Scope scope, Qualifier qualifier, Function0 parameters) {
        super(0);
        this.$this_inject = scope;
        this.$qualifier = qualifier;
        this.$parameters = parameters;
    }

    @Override
    public final MultiWindowModePlugin invoke() {
        Scope scope = this.$this_inject;
        // No caching happens here: every invoke repeats the scope lookup, and the Lazy wrapper is
        // what keeps a single instance.
        return (MultiWindowModePlugin) scope.get(Reflection.getOrCreateKotlinClass(MultiWindowModePlugin.class), this.$qualifier, this.$parameters);
    }
}
