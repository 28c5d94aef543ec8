package conviva.module;

import channel.bridge.ErrorReporter;
import horizon.analytics.conviva.AnalyticsTracker;
import horizon.analytics.conviva.ConvivaAnalyticsTracker;
import m.o_2;
import m.u.c.l_2;
import m.u.c.p_2;
import m.u.d.j_2;
import m.u.d.k_2;
import m.u.d.t;
import q.d.b.e.c;
import q.d.b.e.d_2;
import q.d.b.e.e_2;

public final class ConvivaModule {

    /**
     * Built once, when this class loads, from ModuleBuilder.INSTANCE, so every caller of
     * getModule() gets this same object.
     */
    public static final q.d.b.h.a module = q.d.c.b.b(false, false, ModuleBuilder.INSTANCE, 3, null);

    public static final q.d.b.h.a getModule() {
        return module;
    }

    public static final class ModuleBuilder extends k_2 implements l_2 {
        public static final ModuleBuilder INSTANCE = new ModuleBuilder();

        public ModuleBuilder() {
            // ServiceFactory passes 2 here where ModuleBuilder passes 1, in step with n taking two
            // arguments against one for b.
            super(1);
        }

        // Registers the Conviva tracker as a single, bound to both tracker interfaces
        public final void configure(q.d.b.h.a $receiver) {
            j_2.f($receiver, "$receiver");
            ServiceFactory serviceFactory = ServiceFactory.INSTANCE;
            c definitions = c.a;
            d_2 kind = d_2.Single;
            q.d.b.e.b definition = new q.d.b.e.b<>(null, null, t.b(AnalyticsTracker.class));
            definition.i(serviceFactory);
            definition.j(kind);
            $receiver.a(definition, new e_2(false, false));
            q.d.c.a.a(definition, t.b(ErrorReporter.class));
        }

        @Override
        public Object b(Object o1) {
            // The argument is cast without a check, so a receiver that is not a q.d.b.h.a throws
            // ClassCastException before configure runs.
            configure((q.d.b.h.a) o1);
            return o_2.a;
        }

        public static final class ServiceFactory extends k_2<ConvivaAnalyticsTracker> implements p_2<q.d.b.l.a, q.d.b.i.a, ConvivaAnalyticsTracker> {
            public static final ServiceFactory INSTANCE = new ServiceFactory();

            public ServiceFactory() {
                super(2);
            }

            /**
             * Every call constructs a new ConvivaAnalyticsTracker from the receiver; the second
             * argument is passed in but the tracker is built without it.
             */
            @Override
            public final ConvivaAnalyticsTracker n(q.d.b.l.a $receiver, q.d.b.i.a it) {
                j_2.f($receiver, "$receiver");
                j_2.f(it, "it");
                return new ConvivaAnalyticsTracker(q.d.a.b.b.b.a($receiver));
            }
        }
    }

}
