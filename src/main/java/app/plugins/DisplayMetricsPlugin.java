package app.plugins;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import channel.bridge.ActionSpec;

import java.util.Map;

import m.m_2;
import m.p.x;
import m.u.c.l_2;
import m.u.d.j_2;
import m.u.d.k_2;
import m.u.d.t;

public final class DisplayMetricsPlugin extends PluginBase implements q.d.b.c {
  @Override
  public q.d.b.a getKoin() {
    return q.d.b.c.a.a(this);
  }

  @Override
  public String getChannelName() {
    return this.channelName;
  }

  @Override
  public Map<String, l_2<Object, Object>> getHandlers() {
    return this.handlers;
  }

  public final m.f_2 lazyService;
  public final String channelName;
  public final Map<String, l_2<Object, Object>> handlers;

  public final DisplayMetrics getSystemDisplayMetrics() {
    // Uses the system-wide resources rather than a Context's, so the values describe the whole
    // display.
    Resources system = Resources.getSystem();
    j_2.b(system, "Resources.getSystem()");
    DisplayMetrics displayMetrics = system.getDisplayMetrics();
    j_2.b(displayMetrics, "Resources.getSystem().displayMetrics");
    return displayMetrics;
  }

  public final ActionSpec getService() {
    m.f_2 lazy = this.lazyService;
    // The first call resolves ActionSpec through the scope and caches it. Later calls reuse that
    // object even though its definition is a Factory.
    Object value = lazy.getValue();
    return (ActionSpec) value;
  }

  public DisplayMetricsPlugin() {
    // The scope is taken in the constructor, so Koin must already be started when this plugin is
    // built.
    q.d.b.l.a scope = this.getKoin().b();
    this.lazyService = m.g_2.a(new DisplayMetricsPlugin.KoinResolver(scope, null, null));
    this.channelName = "com.melvato.plugins/displayMetrics";
    final class ShortestSideResolver extends k_2<Object> implements l_2<Object, Object> {
      // 600.0 when the service flag is set, otherwise the shorter display side divided by density
      @Override
      public final Object b(Object it) {
        Number number;
        if (DisplayMetricsPlugin.access$getService(DisplayMetricsPlugin.this).isEnabled()) {
          // This result is a Double, while the computed branch yields a Float.
          number = 600.0;
        } else {
          int widthPixels = DisplayMetricsPlugin.access$getSystemDisplayMetrics(DisplayMetricsPlugin.this).widthPixels;
          int heightPixels = DisplayMetricsPlugin.access$getSystemDisplayMetrics(DisplayMetricsPlugin.this).heightPixels;
          // Example: 1080 x 1920 px at density 3.0 gives min(1080, 1920) / 3.0 = 360.0.
          number = (widthPixels >= heightPixels ? heightPixels : widthPixels) / DisplayMetricsPlugin.access$getSystemDisplayMetrics(DisplayMetricsPlugin.this).density;
        }
        return number;
      }

      public ShortestSideResolver() {
        super(1);
      }
    }

    this.handlers = x.b(m_2.a("shortestSide", new ShortestSideResolver()));
  }

  public static final ActionSpec access$getService(DisplayMetricsPlugin $this) {
    return $this.getService();
  }

  public static final DisplayMetrics access$getSystemDisplayMetrics(DisplayMetricsPlugin $this) {
    return $this.getSystemDisplayMetrics();
  }

  /**
   * Looks up ActionSpec with the stored qualifier and parameters. Both are null here.
   */
  public static final class KoinResolver extends k_2 implements m.u.c.a {
    public final q.d.b.l.a scope;
    public final q.d.b.j.a qualifier;
    public final m.u.c.a parameters;

    @Override
    public final Object e() {
      q.d.b.l.a scope = this.scope;
      q.d.b.j.a qualifier = this.qualifier;
      m.u.c.a parameters = this.parameters;
      return scope.d(t.b(ActionSpec.class), qualifier, parameters);
    }

    public KoinResolver(q.d.b.l.a scope, q.d.b.j.a qualifier, m.u.c.a parameters) {
      super(0);
      this.scope = scope;
      this.qualifier = qualifier;
      this.parameters = parameters;
    }
  }
}
