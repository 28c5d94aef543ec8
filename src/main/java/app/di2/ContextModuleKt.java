package app.di2;

import android.content.Context;

import app.widget.EngineCallback;
import app.widget.WidgetCache;
import app.widget.WidgetChannelPlugin;

import m.o_2;
import m.u.c.l_2;
import m.u.c.p_2;
import m.u.d.j_2;
import m.u.d.k_2;
import m.u.d.t;

import q.d.b.e.e_2;

public final class ContextModuleKt {
  public static final q.d.b.h.a module = q.d.c.b.b(false, false,
      ContextModuleKt.ContextModuleDefinition.INSTANCE, 3, null);

  public static final q.d.b.h.a getModule() {
    return module;
  }

  public static final class ContextModuleDefinition extends k_2 implements l_2 {
    public static final ContextModuleDefinition INSTANCE = new ContextModuleDefinition();

    public ContextModuleDefinition() {
      super(1);
    }

    public final void configure(q.d.b.h.a receiver) {
      j_2.f(receiver, "$receiver");
      ContextModuleKt.ContextModuleDefinition.ContextStoreFactory contextStoreFactory = ContextModuleKt.ContextModuleDefinition.ContextStoreFactory.INSTANCE;
      q.d.b.e.c definitions = q.d.b.e.c.a;
      // Single applies to both definitions: one WidgetCache and one EngineCallback per container.
      q.d.b.e.d_2 kind = q.d.b.e.d_2.Single;
      q.d.b.e.b factory = new q.d.b.e.b<>(null, null, t.b(WidgetCache.class));
      factory.i(contextStoreFactory);
      factory.j(kind);
      receiver.a(factory,
          new e_2(false, false));
      ContextModuleKt.ContextModuleDefinition.ComposedServiceFactory composedServiceFactory = ContextModuleKt.ContextModuleDefinition.ComposedServiceFactory.INSTANCE;
      // EngineCallback lookups are answered by ComposedServiceFactory, which returns a
      // WidgetChannelPlugin.
      factory = new q.d.b.e.b<>(null, null, t.b(EngineCallback.class));
      factory.i(composedServiceFactory);
      factory.j(kind);
      receiver.a(factory,
          new e_2(false, false));
    }

    @Override
    public Object b(Object o1) {
      configure((q.d.b.h.a) o1);
      return o_2.a;
    }

    public static final class ComposedServiceFactory extends k_2<WidgetChannelPlugin> implements p_2<q.d.b.l.a, q.d.b.i.a, WidgetChannelPlugin> {
      public static final ComposedServiceFactory INSTANCE = new ComposedServiceFactory();

      public ComposedServiceFactory() {
        super(2);
      }

      @Override
      public final WidgetChannelPlugin n(q.d.b.l.a receiver, q.d.b.i.a it) {
        j_2.f(receiver, "$receiver");
        j_2.f(it, "it");
        // Resolution needs a Context registered in the container, as initKoin does. Without one,
        // this lookup fails.
        Context context = (Context) receiver.d(t.b(Context.class), null, null);
        // Resolved from the container, so the channel plugin shares the single WidgetCache instead
        // of making its own.
        WidgetCache widgetCache = (WidgetCache) receiver.d(t.b(WidgetCache.class), null, null);
        return new WidgetChannelPlugin(context, widgetCache);
      }
    }

    public static final class ContextStoreFactory extends k_2<WidgetCache> implements p_2<q.d.b.l.a, q.d.b.i.a, WidgetCache> {
      public static final ContextStoreFactory INSTANCE = new ContextStoreFactory();

      public ContextStoreFactory() {
        super(2);
      }

      @Override
      public final WidgetCache n(q.d.b.l.a receiver, q.d.b.i.a it) {
        j_2.f(receiver, "$receiver");
        j_2.f(it, "it");
        // The cache gets the same Context instance that the container holds.
        Context context = (Context) receiver.d(t.b(Context.class), null, null);
        return new WidgetCache(context);
      }
    }
  }
}
