package com.melvato.horizonx;

import app.platform.flutter.channels.WindowModePlugin;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

/**
 * Deferred Koin lookup of WindowModePlugin in the given scope, with optional qualifier and
 * parameters.
 */
public final class KoinLookupWindowMode extends Lambda implements Function0<WindowModePlugin> {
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
    public final WindowModePlugin invoke() {
        Scope scope = this.$this_inject;
        // Each call resolves again; MainActivity wraps it in Lazy so the lookup runs only once.
        return scope.get(Reflection.getOrCreateKotlinClass(WindowModePlugin.class), this.$qualifier, this.$parameters);
    }
}
