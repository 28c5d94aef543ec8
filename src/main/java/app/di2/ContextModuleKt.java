/*
 * Defines a Koin module with two singletons that both depend on the Android context bound at
 * startup: a WidgetCache, and a WidgetChannelPlugin registered under the EngineCallback type. Koin
 * invokes ContextModuleDefinition once while building the module, and its configure step adds the
 * two bean definitions. Each factory object runs later, the first time its type is requested. The
 * WidgetChannelPlugin factory pulls the WidgetCache singleton from the same scope, so both share
 * one cache instance.
 */
package app.di2;

import kotlin.collections.CollectionsKt;

import android.content.Context;

import app.widget.EngineCallback;
import app.widget.WidgetCache;
import app.widget.WidgetChannelPlugin;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.definition.Options;

public final class ContextModuleKt {
  public static final org.koin.core.module.Module module = org.koin.dsl.ModuleKt.module(false, false,
      ContextModuleKt.ContextModuleDefinition.INSTANCE);

  public static final org.koin.core.module.Module getModule() {
    return module;
  }

  public static final class ContextModuleDefinition extends Lambda implements Function1 {
    public static final ContextModuleDefinition INSTANCE = new ContextModuleDefinition();

    public ContextModuleDefinition() {
      super(1);
    }

    public final void configure(org.koin.core.module.Module receiver) {
      Intrinsics.checkNotNullParameter(receiver, "$receiver");
      ContextModuleKt.ContextModuleDefinition.ContextStoreFactory contextStoreFactory = ContextModuleKt.ContextModuleDefinition.ContextStoreFactory.INSTANCE;
      org.koin.core.definition.Definitions definitions = org.koin.core.definition.Definitions.INSTANCE;
      org.koin.core.definition.Kind kind = org.koin.core.definition.Kind.Single;
      // Kind.Single makes Koin keep the first WidgetCache it builds and return that same object on
      // every later lookup in the root scope. No qualifier and no secondary types are given, so
      // lookups match on WidgetCache alone.
      org.koin.core.definition.BeanDefinition factory = new org.koin.core.definition.BeanDefinition<>(receiver.getRootScope(), Reflection.getOrCreateKotlinClass(WidgetCache.class), null, contextStoreFactory, kind, CollectionsKt.emptyList(), new org.koin.core.definition.Options(false, false, false), new org.koin.core.definition.Properties());
      org.koin.core.module.ModuleKt.addDefinition(receiver.getDefinitions(), factory);
      ContextModuleKt.ContextModuleDefinition.ComposedServiceFactory composedServiceFactory = ContextModuleKt.ContextModuleDefinition.ComposedServiceFactory.INSTANCE;
      // The key is EngineCallback while the factory returns a WidgetChannelPlugin, so callers must
      // ask for EngineCallback to get this plugin. This definition reuses the Single kind set
      // above.
      factory = new org.koin.core.definition.BeanDefinition<>(receiver.getRootScope(), Reflection.getOrCreateKotlinClass(EngineCallback.class), null, composedServiceFactory, kind, CollectionsKt.emptyList(), new org.koin.core.definition.Options(false, false, false), new org.koin.core.definition.Properties());
 org.koin.core.module.ModuleKt.addDefinition(receiver.getDefinitions(), factory);
    }

    @Override
    public Object invoke(Object o1) {
      configure((org.koin.core.module.Module) o1);
      return Unit.INSTANCE;
    }

    public static final class ComposedServiceFactory extends Lambda<WidgetChannelPlugin> implements Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, WidgetChannelPlugin> {
      public static final ComposedServiceFactory INSTANCE = new ComposedServiceFactory();

      public ComposedServiceFactory() {
        super(2);
      }

      @Override
      public final WidgetChannelPlugin invoke(org.koin.core.scope.Scope receiver, org.koin.core.parameter.DefinitionParameters it) {
        Intrinsics.checkNotNullParameter(receiver, "$receiver");
        Intrinsics.checkNotNullParameter(it, "it");
        Context context = (Context) receiver.get(Reflection.getOrCreateKotlinClass(Context.class), null, null);
        WidgetCache widgetCache = (WidgetCache) receiver.get(Reflection.getOrCreateKotlinClass(WidgetCache.class), null, null);
        return new WidgetChannelPlugin(context, widgetCache);
      }
    }

    public static final class ContextStoreFactory extends Lambda<WidgetCache> implements Function2<org.koin.core.scope.Scope, org.koin.core.parameter.DefinitionParameters, WidgetCache> {
      public static final ContextStoreFactory INSTANCE = new ContextStoreFactory();

      public ContextStoreFactory() {
        super(2);
      }

      @Override
      public final WidgetCache invoke(org.koin.core.scope.Scope receiver, org.koin.core.parameter.DefinitionParameters it) {
        Intrinsics.checkNotNullParameter(receiver, "$receiver");
        Intrinsics.checkNotNullParameter(it, "it");
        Context context = (Context) receiver.get(Reflection.getOrCreateKotlinClass(Context.class), null, null);
        return new WidgetCache(context);
      }
    }
  }
}
