/*
 * Provides the Flutter channel plugins through a Koin module: one Single list of PluginBase
 * objects, plus Single DeeplinkPlugin and MultiWindowModePlugin definitions. configure registers
 * three definitions, and all of them share the Single kind. When the list is first requested,
 * PluginListFactory builds most plugins directly and pulls the two singletons from the container.
 * Code that resolves DeeplinkPlugin later therefore gets the very object held in the list. Each
 * plugin in the list still needs its register call before it answers on a channel.
 */
package app.di2;

import app.drm.DrmCapabilities;
import app.drm.RootDetector;
import app.plugins.AdobeConfigPlugin;
import app.plugins.PlatformPlugin;
import app.plugins.DeeplinkPlugin;
import app.plugins.DisplayMetricsPlugin;
import app.plugins.DisplayResolutionPlugin;
import app.plugins.DrmSystemsPlugin;
import app.plugins.MultiWindowModePlugin;
import app.plugins.HevcSupportPlugin;
import app.plugins.PluginBase;
import app.plugins.RootFlagsPlugin;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.definition.Options;

public final class PluginsModuleKt {
  public static final org.koin.core.module.Module module = org.koin.dsl.ModuleKt.module(false, false,
      PluginsModuleKt.PluginsModuleDefinition.INSTANCE);

  public static final org.koin.core.module.Module getModule() {
    return module;
  }

  public static final class PluginsModuleDefinition extends Lambda implements Function1 {
    public static final PluginsModuleDefinition INSTANCE = new PluginsModuleDefinition();

    public PluginsModuleDefinition() {
      super(1);
    }

    public final void configure(org.koin.core.module.Module receiver) {
      Intrinsics.checkNotNullParameter(receiver, "$receiver");
      PluginsModuleKt.PluginsModuleDefinition.PluginListFactory pluginListFactory = PluginsModuleKt.PluginsModuleDefinition.PluginListFactory.INSTANCE;
      org.koin.core.definition.Definitions definitions = org.koin.core.definition.Definitions.INSTANCE;
      org.koin.core.definition.Kind kind = org.koin.core.definition.Kind.Single;
      // The key is the raw List class with no element type, so this plugin list is found by
      // looking up List alone.
      org.koin.core.definition.BeanDefinition factory = new org.koin.core.definition.BeanDefinition<>(receiver.getRootScope(), Reflection.getOrCreateKotlinClass(List.class), null, pluginListFactory, kind, CollectionsKt.emptyList(), new org.koin.core.definition.Options(false, false, false), new org.koin.core.definition.Properties());
      org.koin.core.module.ModuleKt.addDefinition(receiver.getDefinitions(), factory);
      PluginsModuleKt.PluginsModuleDefinition.DeeplinkPluginFactory deeplinkPluginFactory = PluginsModuleKt.PluginsModuleDefinition.DeeplinkPluginFactory.INSTANCE;
      // DeeplinkPlugin is registered as its own Single so that the list factory and any outside
      // caller of sendDeeplink share one instance and one event sink.
      factory = new org.koin.core.definition.BeanDefinition<>(receiver.getRootScope(), Reflection.getOrCreateKotlinClass(DeeplinkPlugin.class), null, deeplinkPluginFactory, kind, CollectionsKt.emptyList(), new org.koin.core.definition.Options(false, false, false), new org.koin.core.definition.Properties());
      org.koin.core.module.ModuleKt.addDefinition(receiver.getDefinitions(), factory);
      PluginsModuleKt.PluginsModuleDefinition.ThirdPartyPluginFactory thirdPartyPluginFactory = PluginsModuleKt.PluginsModuleDefinition.ThirdPartyPluginFactory.INSTANCE;
      // MultiWindowModePlugin is registered the same way, built by ThirdPartyPluginFactory, and it
      // also reuses the Single kind.
      factory = new org.koin.core.definition.BeanDefinition<>(receiver.getRootScope(), Reflection.getOrCreateKotlinClass(MultiWindowModePlugin.class), null, thirdPartyPluginFactory, kind, CollectionsKt.emptyList(), new org.koin.core.definition.Options(false, false, false), new org.koin.core.definition.Properties());
      org.koin.core.module.ModuleKt.addDefinition(receiver.getDefinitions(), factory);
    }

    @Override
    public Object invoke(Object o1) {
      configure((org.koin.core.module.Module) o1);
      return Unit.INSTANCE;
    }

    /**
     * Builds the MultiWindowModePlugin that the plugin list resolves through the container.
     */
    public static final class ThirdPartyPluginFactory extends Lambda<MultiWindowModePlugin> implements Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, MultiWindowModePlugin> {
      public static final ThirdPartyPluginFactory INSTANCE = new ThirdPartyPluginFactory();

      public ThirdPartyPluginFactory() {
        super(2);
      }

      @Override
      public final MultiWindowModePlugin invoke(org.koin.core.scope.Scope receiver, org.koin.core.parameter.DefinitionParameters it) {
        Intrinsics.checkNotNullParameter(receiver, "$receiver");
        Intrinsics.checkNotNullParameter(it, "it");
        return new MultiWindowModePlugin();
      }
    }

    public static final class DeeplinkPluginFactory extends Lambda<DeeplinkPlugin> implements Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, DeeplinkPlugin> {
      public static final DeeplinkPluginFactory INSTANCE = new DeeplinkPluginFactory();

      public DeeplinkPluginFactory() {
        super(2);
      }

      @Override
      public final DeeplinkPlugin invoke(org.koin.core.scope.Scope receiver, org.koin.core.parameter.DefinitionParameters it) {
        Intrinsics.checkNotNullParameter(receiver, "$receiver");
        Intrinsics.checkNotNullParameter(it, "it");
        return new DeeplinkPlugin();
      }
    }

    public static final class PluginListFactory extends Lambda<java.util.List<? extends PluginBase>> implements Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, java.util.List<? extends PluginBase>> {
      public static final PluginListFactory INSTANCE = new PluginListFactory();

      public PluginListFactory() {
        super(2);
      }

      @Override
      public final java.util.List<PluginBase> invoke(org.koin.core.scope.Scope receiver, org.koin.core.parameter.DefinitionParameters it) {
        Intrinsics.checkNotNullParameter(receiver, "$receiver");
        Intrinsics.checkNotNullParameter(it, "it");
        // DeeplinkPlugin and MultiWindowModePlugin are resolved from the container rather than created
        // here. The list therefore holds the same Single instances that other code resolves, for
        // example the DeeplinkPlugin whose event sink sendDeeplink uses. The other seven plugins
        // are created fresh inside this call.
        return CollectionsKt.listOf(new PluginBase[] {new DisplayResolutionPlugin(org.koin.android.ext.koin.ModuleExtKt.androidContext(receiver)), new DisplayMetricsPlugin(), new PlatformPlugin(org.koin.android.ext.koin.ModuleExtKt.androidContext(receiver)), new DrmSystemsPlugin(new DrmCapabilities()), new RootFlagsPlugin(new RootDetector()), new AdobeConfigPlugin(), new HevcSupportPlugin(), (PluginBase) receiver.get(Reflection.getOrCreateKotlinClass(DeeplinkPlugin.class), null, null), (PluginBase) receiver.get(Reflection.getOrCreateKotlinClass(MultiWindowModePlugin.class), null, null)});
      }
    }
  }
}
