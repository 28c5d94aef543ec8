package app.di2;

import app.drm.DrmCapabilities;
import app.drm.RootDetector;
import app.plugins.AdobeConfigPlugin;
import com.player.app.plugins.ContextPlugin;
import app.plugins.DeeplinkPlugin;
import app.plugins.DisplayMetricsPlugin;
import app.plugins.DisplayResolutionPlugin;
import app.plugins.DrmSystemsPlugin;
import com.player.app.plugins.EventStatePlugin;
import com.player.app.plugins.HevcPlugin;
import app.plugins.PluginBase;
import com.player.app.plugins.RepositoryPlugin;

import java.util.List;

import m.o_2;
import m.p.i_2;
import m.u.c.l_2;
import m.u.c.p_2;
import m.u.d.j_2;
import m.u.d.k_2;
import m.u.d.t;

import q.d.b.e.e_2;

public final class PluginsModuleKt {
  public static final q.d.b.h.a module = q.d.c.b.b(false, false,
      PluginsModuleKt.PluginsModuleDefinition.INSTANCE, 3, null);

  public static final q.d.b.h.a getModule() {
    return module;
  }

  public static final class PluginsModuleDefinition extends k_2 implements l_2 {
    public static final PluginsModuleDefinition INSTANCE = new PluginsModuleDefinition();

    public PluginsModuleDefinition() {
      super(1);
    }

    public final void configure(q.d.b.h.a receiver) {
      j_2.f(receiver, "$receiver");
      PluginsModuleKt.PluginsModuleDefinition.PluginListFactory pluginListFactory = PluginsModuleKt.PluginsModuleDefinition.PluginListFactory.INSTANCE;
      q.d.b.e.c definitions = q.d.b.e.c.a;
      // This Single kind is reused for all three definitions below, so each one is built once per
      // container.
      q.d.b.e.d_2 kind = q.d.b.e.d_2.Single;
      // Registered under the raw List type, so callers must ask for List.class to get the plugin
      // list.
      q.d.b.e.b factory = new q.d.b.e.b<>(null, null, t.b(List.class));
      factory.i(pluginListFactory);
      factory.j(kind);
      receiver.a(factory,
          new e_2(false, false));
      PluginsModuleKt.PluginsModuleDefinition.DeeplinkPluginFactory deeplinkPluginFactory = PluginsModuleKt.PluginsModuleDefinition.DeeplinkPluginFactory.INSTANCE;
      factory = new q.d.b.e.b<>(null, null, t.b(DeeplinkPlugin.class));
      factory.i(deeplinkPluginFactory);
      factory.j(kind);
      receiver.a(factory,
          new e_2(false, false));
      PluginsModuleKt.PluginsModuleDefinition.ThirdPartyPluginFactory thirdPartyPluginFactory = PluginsModuleKt.PluginsModuleDefinition.ThirdPartyPluginFactory.INSTANCE;
      factory = new q.d.b.e.b<>(null, null, t.b(EventStatePlugin.class));
      factory.i(thirdPartyPluginFactory);
      factory.j(kind);
      receiver.a(factory,
          new e_2(false, false));
    }

    @Override
    public Object b(Object o1) {
      configure((q.d.b.h.a) o1);
      return o_2.a;
    }

    /**
     * Builds the EventStatePlugin that the plugin list resolves through the container.
     */
    public static final class ThirdPartyPluginFactory extends k_2<EventStatePlugin> implements p_2<q.d.b.l.a, q.d.b.i.a, EventStatePlugin> {
      public static final ThirdPartyPluginFactory INSTANCE = new ThirdPartyPluginFactory();

      public ThirdPartyPluginFactory() {
        super(2);
      }

      @Override
      public final EventStatePlugin n(q.d.b.l.a receiver, q.d.b.i.a it) {
        j_2.f(receiver, "$receiver");
        j_2.f(it, "it");
        return new EventStatePlugin();
      }
    }

    public static final class DeeplinkPluginFactory extends k_2<DeeplinkPlugin> implements p_2<q.d.b.l.a, q.d.b.i.a, DeeplinkPlugin> {
      public static final DeeplinkPluginFactory INSTANCE = new DeeplinkPluginFactory();

      public DeeplinkPluginFactory() {
        super(2);
      }

      @Override
      public final DeeplinkPlugin n(q.d.b.l.a receiver, q.d.b.i.a it) {
        j_2.f(receiver, "$receiver");
        j_2.f(it, "it");
        return new DeeplinkPlugin();
      }
    }

    /**
     * The plugin list is built once, because its definition is Single.
     */
    public static final class PluginListFactory extends k_2<java.util.List<? extends PluginBase>> implements p_2<q.d.b.l.a, q.d.b.i.a, java.util.List<? extends PluginBase>> {
      public static final PluginListFactory INSTANCE = new PluginListFactory();

      public PluginListFactory() {
        super(2);
      }

      @Override
      public final java.util.List<PluginBase> n(q.d.b.l.a receiver, q.d.b.i.a it) {
        j_2.f(receiver, "$receiver");
        j_2.f(it, "it");
        // DeeplinkPlugin and EventStatePlugin are resolved from the container rather than created
        // here. The list therefore holds the same Single instances that other code resolves, for
        // example the DeeplinkPlugin whose event sink sendDeeplink uses. The other seven plugins
        // are created fresh inside this call.
        return i_2.g(new PluginBase[] {new DisplayResolutionPlugin(q.d.a.b.b.b.a(receiver)), new DisplayMetricsPlugin(), new ContextPlugin(q.d.a.b.b.b.a(receiver)), new DrmSystemsPlugin(new DrmCapabilities()), new RepositoryPlugin(new RootDetector()), new AdobeConfigPlugin(), new HevcPlugin(), (PluginBase) receiver.d(t.b(DeeplinkPlugin.class), null, null), (PluginBase) receiver.d(t.b(EventStatePlugin.class), null, null)});
      }
    }
  }
}
