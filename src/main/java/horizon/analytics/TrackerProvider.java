/*
 * A no-argument Kotlin function that resolves AnalyticsTracker from a Koin scope, using the
 * qualifier and parameter supplier it holds. AnalyticsPlugin wraps it in a Lazy with the root
 * scope and null qualifier and parameters.
 */
package horizon.analytics;

import horizon.analytics.conviva.AnalyticsTracker;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

public final class TrackerProvider extends Lambda implements Function0 {
    public final org.koin.core.scope.Scope $this_inject;
    public final org.koin.core.qualifier.Qualifier $qualifier;
    public final Function0 $parameters;

    public TrackerProvider(org.koin.core.scope.Scope $receiver, org.koin.core.qualifier.Qualifier qualifier, Function0 parameters) {
        super(0);
        this.$this_inject = $receiver;
        this.$qualifier = qualifier;
        this.$parameters = parameters;
    }

    @Override
    public final Object invoke() {
        // Runs when the Lazy is first read, and the Lazy caches the instance this returns.
        return this.$this_inject.get(Reflection.getOrCreateKotlinClass(AnalyticsTracker.class), this.$qualifier, this.$parameters);
    }
}
