/*
 * Resolves the AssetEngine from a captured Koin scope when invoked, forwarding the stored
 * qualifier and parameter supplier.
 */
package com.melvato.horizonx;

import app.offline.engine.AssetEngine;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class KoinLookupOfflineController extends Lambda<AssetEngine> implements Function0<AssetEngine> {
    public final Qualifier $qualifier;
    public final Scope $this_inject;
    public final Function0 $parameters;

    public KoinLookupOfflineController(Scope scope, Qualifier qualifier, Function0 parameters) {
        super(0);
        this.$this_inject = scope;
        this.$qualifier = qualifier;
        this.$parameters = parameters;
    }

    @Override
    public final AssetEngine invoke() {
        Scope scope = this.$this_inject;
        // Called through the Lazy in OfflineLifecycleObserver, so the first pause or resume event
        // triggers this lookup and later events reuse the same engine.
        return (AssetEngine) scope.get(Reflection.getOrCreateKotlinClass(AssetEngine.class), this.$qualifier, this.$parameters);
    }
}
