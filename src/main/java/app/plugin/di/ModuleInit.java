package app.plugin.di;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import app.plugin.PluginContract;
import app.plugin.handler.PluginHandler;
import app.plugin.prefs.Preferences;

import q.d.b.e.b;
import q.d.b.e.c;
import q.d.b.e.d_2;
import q.d.b.e.e_2;

/**
 * Module body passed to the builder in DiModule. Invoke receives the module and returns Unit.
 */
public final class ModuleInit extends Lambda implements Function1 {
    public static final ModuleInit INSTANCE = new ModuleInit();

    public ModuleInit() {
        super(1);
    }

    // Registers the settings, the plugin handler and the preferences as singletons
    public final void defineModule(q.d.b.h.a module) {
        Intrinsics.checkParameterIsNotNull(module, "$receiver");
        ContextDefinition contextDefinition = ContextDefinition.INSTANCE;
        c options = c.a;
        // This same kind is applied to all three definitions below.
        d_2 kind = d_2.Single;
        // The key class is the interface, while ContextDefinition returns the concrete
        // PluginSettings, so lookups must use PluginContract.
        b<PluginContract> factory =
                new b<>(null, null, Reflection.getOrCreateKotlinClass(PluginContract.class));
        factory.i(contextDefinition);
        factory.j(kind);
        // Each definition gets its own new options object with both flags false.
        module.a(factory, new e_2(false, false));

        PluginHandlerDefinition handlerDefinition = PluginHandlerDefinition.INSTANCE;
        b<PluginHandler> handlerFactory =
                new b<>(null, null, Reflection.getOrCreateKotlinClass(PluginHandler.class));
        handlerFactory.i(handlerDefinition);
        handlerFactory.j(kind);
        module.a(handlerFactory, new e_2(false, false));

        PrefsDefinition prefsDefinition = PrefsDefinition.INSTANCE;
        b<Preferences> prefsFactory =
                new b<>(null, null, Reflection.getOrCreateKotlinClass(Preferences.class));
        prefsFactory.i(prefsDefinition);
        prefsFactory.j(kind);
        module.a(prefsFactory, new e_2(false, false));
    }

    @Override
    public Object invoke(Object args) {
        // An argument of the wrong type fails here with a ClassCastException.
        defineModule((q.d.b.h.a) args);
        return Unit.INSTANCE;
    }
}
