/*
 * Koin module body that adds three single definitions to the root scope of the module it receives:
 * PluginSettings as PluginContract, PluginHandlerImpl as PluginHandler, and PreferencesImpl as
 * Preferences. Each lambda resolves its own dependencies when first requested, so both
 * PluginContract and PluginHandler share the one Preferences instance.
 */
package app.plugin.di;

import kotlin.collections.CollectionsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import app.plugin.PluginContract;
import app.plugin.handler.PluginHandler;
import app.plugin.prefs.Preferences;

import org.koin.core.definition.BeanDefinition;
import org.koin.core.definition.Kind;
import org.koin.core.definition.Options;

public final class ModuleInit extends Lambda implements Function1 {
    public static final ModuleInit INSTANCE = new ModuleInit();

    public ModuleInit() {
        super(1);
    }

    // Registers the settings, the plugin handler and the preferences as singletons
    public final void defineModule(org.koin.core.module.Module module) {
        Intrinsics.checkParameterIsNotNull(module, "$receiver");
        ContextDefinition contextDefinition = ContextDefinition.INSTANCE;
        Kind kind = Kind.Single;
        // Binds under PluginContract rather than PluginSettings, so a lookup by PluginSettings
        // finds nothing; there is no qualifier and there are no extra bound types.
        BeanDefinition<PluginContract> factory = new org.koin.core.definition.BeanDefinition<>(module.getRootScope(), Reflection.getOrCreateKotlinClass(PluginContract.class), null, contextDefinition, kind, CollectionsKt.emptyList(), new org.koin.core.definition.Options(false, false, false), new org.koin.core.definition.Properties());
        org.koin.core.module.ModuleKt.addDefinition(module.getDefinitions(), factory);

        PluginHandlerDefinition handlerDefinition = PluginHandlerDefinition.INSTANCE;
        // The same Kind.Single value is reused, so the handler is built once and shared with
        // PluginEntry.
        BeanDefinition<PluginHandler> handlerFactory = new org.koin.core.definition.BeanDefinition<>(module.getRootScope(), Reflection.getOrCreateKotlinClass(PluginHandler.class), null, handlerDefinition, kind, CollectionsKt.emptyList(), new org.koin.core.definition.Options(false, false, false), new org.koin.core.definition.Properties());
        org.koin.core.module.ModuleKt.addDefinition(module.getDefinitions(), handlerFactory);

        PrefsDefinition prefsDefinition = PrefsDefinition.INSTANCE;
        // PreferencesImpl is exposed only as Preferences, the type the other two lambdas request.
        BeanDefinition<Preferences> prefsFactory = new org.koin.core.definition.BeanDefinition<>(module.getRootScope(), Reflection.getOrCreateKotlinClass(Preferences.class), null, prefsDefinition, kind, CollectionsKt.emptyList(), new org.koin.core.definition.Options(false, false, false), new org.koin.core.definition.Properties());
        org.koin.core.module.ModuleKt.addDefinition(module.getDefinitions(), prefsFactory);
    }

    @Override
    public Object invoke(Object args) {
        defineModule((org.koin.core.module.Module) args);
        return Unit.INSTANCE;
    }
}
