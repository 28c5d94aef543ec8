/*
 * Initializer for OfflineDrmManager's lazy licenseStore. When run, it fetches an
 * OfflineLicenseStore from the captured Koin scope with the stored qualifier and parameters, both
 * of which OfflineDrmManager passes as null. It follows the same form as ServiceFactory, for a
 * different type.
 */
package app.offline.drm;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

public final class DrmManagerFactory extends Lambda implements kotlin.jvm.functions.Function0 {

    public final org.koin.core.scope.Scope scope;
    public final org.koin.core.qualifier.Qualifier qualifier;
    public final kotlin.jvm.functions.Function0 parameters;

    public DrmManagerFactory(org.koin.core.scope.Scope scope, org.koin.core.qualifier.Qualifier qualifier, kotlin.jvm.functions.Function0 parameters) {
        super(0);
        this.scope = scope;
        this.qualifier = qualifier;
        this.parameters = parameters;
    }

    @Override
    public final Object invoke() {
        return this.scope.get(Reflection.getOrCreateKotlinClass(OfflineLicenseStore.class), this.qualifier, this.parameters);
    }
}
