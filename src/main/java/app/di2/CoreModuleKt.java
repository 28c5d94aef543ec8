package app.di2;

import channel.bridge.ActionSpec;
import app.flutter.plugin.PlayerPlugin;
import app.flutter.plugin.PluginHost;
import app.info.AppInfo;

import m.o_2;
import m.u.c.l_2;
import m.u.c.p_2;
import m.u.d.j_2;
import m.u.d.k_2;
import m.u.d.t;

import q.d.b.e.e_2;

public final class CoreModuleKt {
  public static final q.d.b.h.a module = q.d.c.b.b(false, false,
      CoreModuleKt.CoreModuleDefinition.INSTANCE, 3, null);

  /**
   * Every definition file exposes its module through a getter so AppKoinKt can collect them into
   * one list.
   */
  public static final q.d.b.h.a getModule() {
    return module;
  }

  /**
   * Module body: registers the ActionSpec and PluginHost definitions on the module builder passed
   * in.
   */
  public static final class CoreModuleDefinition extends k_2 implements l_2 {
    public static final CoreModuleDefinition INSTANCE = new CoreModuleDefinition();

    public CoreModuleDefinition() {
      super(1);
    }

    public final void configure(q.d.b.h.a receiver) {
      j_2.f(receiver, "$receiver");
      HostBridgeFactory hostBridgeFactory = HostBridgeFactory.INSTANCE;
      q.d.b.e.c definitions = q.d.b.e.c.a;
      q.d.b.e.d_2 kind = q.d.b.e.d_2.Factory;
      // ActionSpec lookups are answered by HostBridgeFactory. As a Factory definition, it builds a
      // new object on every lookup.
      q.d.b.e.b factory = new q.d.b.e.b<>(null, null, t.b(ActionSpec.class));
      factory.i(hostBridgeFactory);
      factory.j(kind);
      receiver.a(factory,
          new e_2(false, false, 1, null));
      ServiceFactory serviceFactory = ServiceFactory.INSTANCE;
      // Single: PluginHost is built once by ServiceFactory and then shared.
      kind = q.d.b.e.d_2.Single;
      factory = new q.d.b.e.b<>(null, null, t.b(PluginHost.class));
      factory.i(serviceFactory);
      factory.j(kind);
      receiver.a(factory,
          new e_2(false, false));
    }

    @Override
    public Object b(Object o1) {
      configure((q.d.b.h.a) o1);
      return o_2.a;
    }

    public static final class ServiceFactory extends k_2<PlayerPlugin> implements p_2<q.d.b.l.a, q.d.b.i.a, PlayerPlugin> {
      public static final ServiceFactory INSTANCE = new ServiceFactory();

      public ServiceFactory() {
        super(2);
      }

      @Override
      public final PlayerPlugin n(q.d.b.l.a receiver, q.d.b.i.a it) {
        j_2.f(receiver, "$receiver");
        j_2.f(it, "it");
        return new PlayerPlugin();
      }
    }

    public static final class HostBridgeFactory extends k_2<AppInfo> implements p_2<q.d.b.l.a, q.d.b.i.a, AppInfo> {
      public static final HostBridgeFactory INSTANCE = new HostBridgeFactory();

      public HostBridgeFactory() {
        super(2);
      }

      @Override
      public final AppInfo n(q.d.b.l.a receiver, q.d.b.i.a it) {
        j_2.f(receiver, "$receiver");
        j_2.f(it, "it");
        // AppInfo receives the Context that the resolving scope supplies.
        return new AppInfo(q.d.a.b.b.b.a(receiver));
      }
    }
  }
}
