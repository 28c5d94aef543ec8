package app.notification;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import kotlin.jvm.functions.Function0;

import channel.bridge.ActionSpec;

/**
 * Factory for the ActionSpec Lazy in NotificationBuilder. invoke passes ActionSpec's class, the
 * qualifier and the parameters to the scope, and both of those may be null.
 */
public final class ResourceProviderFactory extends Lambda implements Function0 {
    public final Function0 $parameters;
    public final q.d.b.j.a $qualifier;
    public final q.d.b.l.a $scope;

    public ResourceProviderFactory(q.d.b.l.a scope, q.d.b.j.a qualifier, Function0 parameters) {
        super(0);
        this.$scope = scope;
        this.$qualifier = qualifier;
        this.$parameters = parameters;
    }

    @Override
    public final Object invoke() {
        return this.$scope.d(Reflection.getOrCreateKotlinClass(ActionSpec.class), this.$qualifier, this.$parameters);
    }
}
