package app.di2;

import android.app.Application;

import com.common.features.offline.di.DataModuleKt;
import com.common.features.offline.di.DomainModuleKt;
import conviva.module.ConvivaModule;
import com.media.core.ModuleKt;
import app.plugin.di.DiModule;

import java.util.List;

import m.o_2;
import m.p.i_2;
import m.u.c.l_2;
import m.u.d.j_2;
import m.u.d.k_2;

public final class AppKoinKt {
  public static final java.util.List<q.d.b.h.a> modules;

  public static final java.util.List<q.d.b.h.a> getModules() {
    return modules;
  }

  /**
   * Safe to call more than once. After the first start the global instance exists and nothing is
   * done.
   */
  public static final void initKoin(final Application $receiver) {
    j_2.f($receiver, "$this$initKoin");
    // Koin is started only if no global instance exists yet
    if (q.d.b.d.a.b() == null) {
      final class KoinSetup extends k_2 implements l_2 {
        public KoinSetup() {
          super(1);
        }

        public final void configure(q.d.b.b receiver) {
          j_2.f(receiver, "$receiver");
          // Registers the Application as the Android context before the modules load, so
          // definitions that resolve Context can find it.
          q.d.a.b.b.a.a(receiver, $receiver);
          receiver.g(AppKoinKt.getModules());
        }

        @Override
        public Object b(Object o1) {
          configure((q.d.b.b) o1);
          return o_2.a;
        }
      }
      q.d.b.d.b.a(new KoinSetup());
    }
  }

  static {
    // ContextModuleKt and the plugin factories need the Context registered in initKoin.
    modules = i_2.g(new q.d.b.h.a[] {CoreModuleKt.getModule(), ModuleKt.getModule(), DataModuleKt.getModule(), DomainModuleKt.getModule(), PluginsModuleKt.getModule(), ConvivaModule.getModule(), DiModule.getModule(), ContextModuleKt.getModule()});
  }
}
