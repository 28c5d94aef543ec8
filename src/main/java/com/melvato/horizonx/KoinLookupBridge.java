/*
 * A no-argument function that resolves the AnalyticsTracker from the captured Koin scope and
 * passes the stored qualifier and parameter supplier through. MainActivity wraps it in a Kotlin
 * Lazy, so the lookup runs on first use rather than at construction.
 */
package com.melvato.horizonx;

import horizon.analytics.conviva.AnalyticsTracker;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class KoinLookupBridge extends Lambda<AnalyticsTracker> implements Function0<AnalyticsTracker> {
    public final Qualifier $qualifier;
    public final Scope $this_inject;
    public final Function0 $parameters;

    public KoinLookupBridge(Scope scope, Qualifier qualifier, Function0 parameters) {
        super(0);
        this.$this_inject = scope;
        this.$qualifier = qualifier;
        this.$parameters = parameters;
    }

    @Override
    public final AnalyticsTracker invoke() {
        Scope scope = this.$this_inject;
        // Each call performs a fresh lookup; caching is left to the wrapping Lazy.
        return (AnalyticsTracker) scope.get(Reflection.getOrCreateKotlinClass(AnalyticsTracker.class), this.$qualifier, this.$parameters);
    }
}
