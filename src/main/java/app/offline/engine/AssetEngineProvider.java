/*
 * Defers the AssetEngine lookup until the lazy value is first read, so building the provider
 * resolves nothing. All three fields are captured as given and are read only in invoke.
 */
package app.offline.engine;

/**
 * Lazy initializer that asks the Koin scope for AssetEngine when invoke() runs. EngineStarter passes
 * null qualifier and parameters.
 */
public final class AssetEngineProvider extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final org.koin.core.scope.Scope scope;
    public final org.koin.core.qualifier.Qualifier qualifier;
    public final kotlin.jvm.functions.Function0 parameters;

    public AssetEngineProvider(org.koin.core.scope.Scope scope, org.koin.core.qualifier.Qualifier qualifier, kotlin.jvm.functions.Function0 parameters) {
        super(0);
        this.scope = scope;
        this.qualifier = qualifier;
        this.parameters = parameters;
    }

    @Override
    public final Object invoke() {
        org.koin.core.scope.Scope scope = this.scope;
        org.koin.core.qualifier.Qualifier qualifier = this.qualifier;
        kotlin.jvm.functions.Function0 parameters = this.parameters;
        // Koin's Scope.get looks up by KClass, which is why the Java class is converted first. The
        // result comes back untyped, and EngineStarter casts it to AssetEngine.
        return scope.get(kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(AssetEngine.class), qualifier, parameters);
    }
}
