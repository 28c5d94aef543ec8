/*
 * Deferred Koin lookup for the ActionSpec instance. NotificationBuilder passes it to a lazy, so
 * the scope's get call runs only on the first getResourceProvider call, using the stored qualifier
 * and parameters, which it sets to null.
 */
package app.notification;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import kotlin.jvm.functions.Function0;

import channel.bridge.ActionSpec;

public final class ResourceProviderFactory extends Lambda implements Function0 {
    public final Function0 $parameters;
    public final org.koin.core.qualifier.Qualifier $qualifier;
    public final org.koin.core.scope.Scope $scope;

    public ResourceProviderFactory(org.koin.core.scope.Scope scope, org.koin.core.qualifier.Qualifier qualifier, Function0 parameters) {
        super(0);
        this.$scope = scope;
        this.$qualifier = qualifier;
        this.$parameters = parameters;
    }

    @Override
    public final Object invoke() {
        return this.$scope.get(Reflection.getOrCreateKotlinClass(ActionSpec.class), this.$qualifier, this.$parameters);
    }
}
