/*
 * Fills a Koin module with four single-instance definitions, one per factory object in this
 * package. Each is bound to the module's root scope with no qualifier and no secondary types.
 * Koin's module builder calls invoke with the module under construction, which forwards to
 * registerDefinitions, and AppModuleKt hands the shared instance to that builder. DrmInfoHolder is
 * served by MainStateFactory, PlaybackItem by SettingsStateFactory, PlaybackStateHolder by
 * AdStateFactory and DrmSessionExceptionHandler by ControllerFactory.
 */
package app.di;

import kotlin.collections.CollectionsKt;

import player.drm.DrmInfoHolder;
import player.drm.DrmSessionExceptionHandler;
import player.playback.item.PlaybackItem;
import app.player.state.PlaybackStateHolder;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

public final class ModuleConfig extends Lambda implements Function1 {
    public static final ModuleConfig INSTANCE = new ModuleConfig();

    public ModuleConfig() {
        super(1);
    }

    // Registers each factory as a single-instance definition in the module.
    public final void registerDefinitions(org.koin.core.module.Module module) {
        // A null receiver throws here, before any definition is added, leaving the module
        // unchanged.
        Intrinsics.checkNotNullParameter(module, "$receiver");
        MainStateFactory mainStateFactory = MainStateFactory.INSTANCE;
        org.koin.core.definition.Definitions qualifier = org.koin.core.definition.Definitions.INSTANCE;
        // Kind.Single makes Koin keep the first instance a factory returns and hand it out on
        // every later lookup of that type.
        org.koin.core.definition.Kind kind = org.koin.core.definition.Kind.Single;
        org.koin.core.definition.BeanDefinition drmInfoDefinition = new org.koin.core.definition.BeanDefinition<>(module.getRootScope(), Reflection.getOrCreateKotlinClass(DrmInfoHolder.class), null, mainStateFactory, kind, CollectionsKt.emptyList(), new org.koin.core.definition.Options(false, false, false), new org.koin.core.definition.Properties());
        // Dependencies are resolved only when a factory runs, not while definitions are added, so
        // ControllerFactory's need for DrmInfoHolder does not depend on this adding order.
        org.koin.core.module.ModuleKt.addDefinition(module.getDefinitions(), drmInfoDefinition);
        SettingsStateFactory settingsStateFactory = SettingsStateFactory.INSTANCE;
        org.koin.core.definition.BeanDefinition playbackItemDefinition = new org.koin.core.definition.BeanDefinition<>(module.getRootScope(), Reflection.getOrCreateKotlinClass(PlaybackItem.class), null, settingsStateFactory, kind, CollectionsKt.emptyList(), new org.koin.core.definition.Options(false, false, false), new org.koin.core.definition.Properties());
        org.koin.core.module.ModuleKt.addDefinition(module.getDefinitions(), playbackItemDefinition);
        AdStateFactory adStateFactory = AdStateFactory.INSTANCE;
        org.koin.core.definition.BeanDefinition playbackStateDefinition = new org.koin.core.definition.BeanDefinition<>(module.getRootScope(), Reflection.getOrCreateKotlinClass(PlaybackStateHolder.class), null, adStateFactory, kind, CollectionsKt.emptyList(), new org.koin.core.definition.Options(false, false, false), new org.koin.core.definition.Properties());
        org.koin.core.module.ModuleKt.addDefinition(module.getDefinitions(), playbackStateDefinition);
        ControllerFactory controllerFactory = ControllerFactory.INSTANCE;
        org.koin.core.definition.BeanDefinition exceptionHandlerDefinition = new org.koin.core.definition.BeanDefinition<>(module.getRootScope(), Reflection.getOrCreateKotlinClass(DrmSessionExceptionHandler.class), null, controllerFactory, kind, CollectionsKt.emptyList(), new org.koin.core.definition.Options(false, false, false), new org.koin.core.definition.Properties());
        org.koin.core.module.ModuleKt.addDefinition(module.getDefinitions(), exceptionHandlerDefinition);
    }

    @Override
    public Object invoke(Object obj) {
        // The cast assumes Koin passes a Module; Unit is returned because the Kotlin function type
        // requires a value.
        registerDefinitions((org.koin.core.module.Module) obj);
        return Unit.INSTANCE;
    }
}
