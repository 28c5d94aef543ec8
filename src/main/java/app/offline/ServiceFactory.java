/*
 * Initializer for OfflinePlugin's lazy service. When run, it resolves an AssetEngine from the
 * captured Koin scope with the stored qualifier and parameters, both of which OfflinePlugin passes
 * as null. Because the lazy caches the result, invoke runs only on the first getService call.
 */
package app.offline;

import app.offline.engine.AssetEngine;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

public final class ServiceFactory extends Lambda implements kotlin.jvm.functions.Function0 {

    public final org.koin.core.scope.Scope scope;
    public final org.koin.core.qualifier.Qualifier qualifier;
    public final kotlin.jvm.functions.Function0 parameters;

    public ServiceFactory(org.koin.core.scope.Scope scope, org.koin.core.qualifier.Qualifier qualifier, kotlin.jvm.functions.Function0 parameters) {
        super(0);
        this.scope = scope;
        this.qualifier = qualifier;
        this.parameters = parameters;
    }

    @Override
    public final Object invoke() {
        return this.scope.get(Reflection.getOrCreateKotlinClass(AssetEngine.class), this.qualifier, this.parameters);
    }
}
