/*
 * Builds a Koin dependency module that supplies one ConvivaAnalyticsTracker created from the
 * Android context. ModuleBuilder is the DSL lambda Koin calls with the new module. It registers a
 * single definition whose factory, ServiceFactory, constructs the tracker from the scope's Android
 * context. The definition is registered under AnalyticsTracker and then bound to ErrorReporter, so
 * lookups of either type resolve to the same single instance.
 */
package conviva.module;

import kotlin.collections.CollectionsKt;

import channel.bridge.ErrorReporter;
import horizon.analytics.conviva.AnalyticsTracker;
import horizon.analytics.conviva.ConvivaAnalyticsTracker;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import org.koin.core.definition.Kind;
import org.koin.core.definition.Options;

public final class ConvivaModule {

    /**
     * Created once when the class initializes. ModuleBuilder.INSTANCE receives the module under
     * construction as its argument.
     */
    public static final org.koin.core.module.Module module = org.koin.dsl.ModuleKt.module(false, false, ModuleBuilder.INSTANCE);

    public static final org.koin.core.module.Module getModule() {
        return module;
    }

    public static final class ModuleBuilder extends Lambda implements Function1 {
        public static final ModuleBuilder INSTANCE = new ModuleBuilder();

        public ModuleBuilder() {
            super(1);
        }

        // Registers the Conviva tracker as a single, bound to both tracker interfaces
        public final void configure(org.koin.core.module.Module $receiver) {
            Intrinsics.checkNotNullParameter($receiver, "$receiver");
            ServiceFactory serviceFactory = ServiceFactory.INSTANCE;
            Kind kind = Kind.Single;
            // A root-scope definition with no qualifier, no secondary types yet and all option
            // flags false. Kind.Single means Koin creates the tracker once and reuses it.
            org.koin.core.definition.BeanDefinition definition = new org.koin.core.definition.BeanDefinition<>($receiver.getRootScope(), Reflection.getOrCreateKotlinClass(AnalyticsTracker.class), null, serviceFactory, kind, CollectionsKt.emptyList(), new org.koin.core.definition.Options(false, false, false), new org.koin.core.definition.Properties());
            org.koin.core.module.ModuleKt.addDefinition($receiver.getDefinitions(), definition);
            // Runs after the definition has been added and makes ErrorReporter a secondary type of
            // that same definition.
            org.koin.dsl.DefinitionBindingKt.bind(definition, Reflection.getOrCreateKotlinClass(ErrorReporter.class));
        }

        @Override
        public Object invoke(Object o1) {
            // The argument is cast without a check, so a receiver that is not a org.koin.core.module.Module throws
            // ClassCastException before configure runs.
            configure((org.koin.core.module.Module) o1);
            return Unit.INSTANCE;
        }

        public static final class ServiceFactory extends Lambda<ConvivaAnalyticsTracker> implements Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, ConvivaAnalyticsTracker> {
            public static final ServiceFactory INSTANCE = new ServiceFactory();

            public ServiceFactory() {
                super(2);
            }

            @Override
            public final ConvivaAnalyticsTracker invoke(org.koin.core.scope.Scope $receiver, org.koin.core.parameter.DefinitionParameters it) {
                Intrinsics.checkNotNullParameter($receiver, "$receiver");
                Intrinsics.checkNotNullParameter(it, "it");
                // Reads the Android context registered with Koin from the scope. Every call builds
                // a new tracker, but the Single kind means Koin invokes this factory only once for
                // the definition.
                return new ConvivaAnalyticsTracker(org.koin.android.ext.koin.ModuleExtKt.androidContext($receiver));
            }
        }
    }

}
