/*
 * Deferred resolver for the DeeplinkPlugin: invoking it asks the captured Koin scope for that type
 * with the stored qualifier and parameters. MainActivity builds it with the root scope and null
 * for both, and holds it in a Lazy, so the plugin is resolved on the first handleIntentData() that
 * forwards a link.
 */
package com.melvato.horizonx;

import app.plugins.DeeplinkPlugin;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class KoinLookupDeepLink extends Lambda<DeeplinkPlugin> implements Function0<DeeplinkPlugin> {
    public final Qualifier $qualifier;
    public final Scope $this_inject;
    public final Function0 $parameters;

    public KoinLookupDeepLink(Scope scope, Qualifier qualifier, Function0 parameters) {
        super(0);
        this.$this_inject = scope;
        this.$qualifier = qualifier;
        this.$parameters = parameters;
    }

    @Override
    public final DeeplinkPlugin invoke() {
        Scope scope = this.$this_inject;
        return (DeeplinkPlugin) scope.get(Reflection.getOrCreateKotlinClass(DeeplinkPlugin.class), this.$qualifier, this.$parameters);
    }
}
