/*
 * Registers two bindings in a Koin module: an AppInfo built from the Android context, exposed
 * under the ActionSpec type, and a PlayerViewBridge, exposed under the PluginHost type. configure
 * adds both bean definitions to the root scope, and the factory objects run only when the matching
 * type is requested. DisplayMetricsPlugin resolves ActionSpec from this module the first time it
 * needs it.
 */
package app.di2;

import kotlin.collections.CollectionsKt;

import channel.bridge.ActionSpec;
import app.flutter.plugin.PlayerViewBridge;
import app.flutter.plugin.PluginHost;
import app.info.AppInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.definition.Options;

public final class CoreModuleKt {
  public static final org.koin.core.module.Module module = org.koin.dsl.ModuleKt.module(false, false,
      CoreModuleKt.CoreModuleDefinition.INSTANCE);

  public static final org.koin.core.module.Module getModule() {
    return module;
  }

  public static final class CoreModuleDefinition extends Lambda implements Function1 {
    public static final CoreModuleDefinition INSTANCE = new CoreModuleDefinition();

    public CoreModuleDefinition() {
      super(1);
    }

    public final void configure(org.koin.core.module.Module receiver) {
      Intrinsics.checkNotNullParameter(receiver, "$receiver");
      HostBridgeFactory hostBridgeFactory = HostBridgeFactory.INSTANCE;
      org.koin.core.definition.Definitions definitions = org.koin.core.definition.Definitions.INSTANCE;
      // Factory kind means every lookup of ActionSpec runs HostBridgeFactory again and returns a
      // new AppInfo rather than a shared one.
      org.koin.core.definition.Kind kind = org.koin.core.definition.Kind.Factory;
      org.koin.core.definition.BeanDefinition factory = new org.koin.core.definition.BeanDefinition<>(receiver.getRootScope(), Reflection.getOrCreateKotlinClass(ActionSpec.class), null, hostBridgeFactory, kind, CollectionsKt.emptyList(), new org.koin.core.definition.Options(false, false, false), new org.koin.core.definition.Properties());
      org.koin.core.module.ModuleKt.addDefinition(receiver.getDefinitions(), factory);
      ServiceFactory serviceFactory = ServiceFactory.INSTANCE;
      // The kind is switched to Single before the second definition, so PluginHost resolves to one
      // PlayerViewBridge that is kept for the life of the container.
      kind = org.koin.core.definition.Kind.Single;
      factory = new org.koin.core.definition.BeanDefinition<>(receiver.getRootScope(), Reflection.getOrCreateKotlinClass(PluginHost.class), null, serviceFactory, kind, CollectionsKt.emptyList(), new org.koin.core.definition.Options(false, false, false), new org.koin.core.definition.Properties());
      org.koin.core.module.ModuleKt.addDefinition(receiver.getDefinitions(), factory);
    }

    @Override
    public Object invoke(Object o1) {
      configure((org.koin.core.module.Module) o1);
      return Unit.INSTANCE;
    }

    public static final class ServiceFactory extends Lambda<PlayerViewBridge> implements Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, PlayerViewBridge> {
      public static final ServiceFactory INSTANCE = new ServiceFactory();

      public ServiceFactory() {
        super(2);
      }

      @Override
      public final PlayerViewBridge invoke(org.koin.core.scope.Scope receiver, org.koin.core.parameter.DefinitionParameters it) {
        Intrinsics.checkNotNullParameter(receiver, "$receiver");
        Intrinsics.checkNotNullParameter(it, "it");
        return new PlayerViewBridge();
      }
    }

    public static final class HostBridgeFactory extends Lambda<AppInfo> implements Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, AppInfo> {
      public static final HostBridgeFactory INSTANCE = new HostBridgeFactory();

      public HostBridgeFactory() {
        super(2);
      }

      @Override
      public final AppInfo invoke(org.koin.core.scope.Scope receiver, org.koin.core.parameter.DefinitionParameters it) {
        Intrinsics.checkNotNullParameter(receiver, "$receiver");
        Intrinsics.checkNotNullParameter(it, "it");
        return new AppInfo(org.koin.android.ext.koin.ModuleExtKt.androidContext(receiver));
      }
    }
  }
}
