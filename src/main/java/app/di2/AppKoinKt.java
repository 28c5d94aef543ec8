/*
 * Starts the process-wide Koin container for the Android application, binding the application as
 * the Android context and loading the eight modules held in modules. initKoin checks the global
 * context first, so a second call is ignored and the modules from the first call stay in effect.
 */
package app.di2;

import android.app.Application;

import com.common.features.offline.di.DataModuleKt;
import com.common.features.offline.di.DomainModuleKt;
import conviva.module.ConvivaModule;
import app.di.AppModuleKt;
import app.plugin.di.DiModule;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class AppKoinKt {
  public static final java.util.List<org.koin.core.module.Module> modules;

  public static final java.util.List<org.koin.core.module.Module> getModules() {
    return modules;
  }

  public static final void initKoin(final Application $receiver) {
    Intrinsics.checkNotNullParameter($receiver, "$this$initKoin");
    // Koin is started only if no global instance exists yet
    if (org.koin.core.context.GlobalContext.INSTANCE.getOrNull() == null) {
      final class KoinSetup extends Lambda implements Function1 {
        public KoinSetup() {
          super(1);
        }

        public final void configure(org.koin.core.KoinApplication receiver) {
          Intrinsics.checkNotNullParameter(receiver, "$receiver");
          // Binding the application as the Android context is what lets the module factories
          // resolve Context or call androidContext on their scope.
          org.koin.android.ext.koin.KoinExtKt.androidContext(receiver, $receiver);
          receiver.modules(AppKoinKt.getModules());
        }

        @Override
        public Object invoke(Object o1) {
          configure((org.koin.core.KoinApplication) o1);
          return Unit.INSTANCE;
        }
      }
      org.koin.core.context.GlobalContextExtKt.startKoin(org.koin.core.context.GlobalContext.INSTANCE, new KoinSetup());
    }
  }

  static {
    // The list is built once when the class loads, so every startKoin call receives these same
    // module instances in this order.
    modules = CollectionsKt.listOf(new org.koin.core.module.Module[] {CoreModuleKt.getModule(), AppModuleKt.getModule(), DataModuleKt.getModule(), DomainModuleKt.getModule(), PluginsModuleKt.getModule(), ConvivaModule.getModule(), DiModule.getModule(), ContextModuleKt.getModule()});
  }
}
