/*
 * The same deferred Koin lookup as ResourceProviderFactory, but for NotificationStrings: invoke
 * asks the stored scope for that class with the given qualifier and parameters, which
 * NotificationBuilder passes as null.
 */
package app.notification;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import kotlin.jvm.functions.Function0;

public final class StringsFactory extends Lambda implements Function0 {
    public final Function0 $parameters;
    public final org.koin.core.qualifier.Qualifier $qualifier;
    public final org.koin.core.scope.Scope $scope;

    public StringsFactory(org.koin.core.scope.Scope scope, org.koin.core.qualifier.Qualifier qualifier, Function0 parameters) {
        super(0);
        this.$scope = scope;
        this.$qualifier = qualifier;
        this.$parameters = parameters;
    }

    @Override
    public final Object invoke() {
        return this.$scope.get(Reflection.getOrCreateKotlinClass(NotificationStrings.class), this.$qualifier, this.$parameters);
    }
}
