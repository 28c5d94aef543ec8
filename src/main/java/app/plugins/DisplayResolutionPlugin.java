package app.plugins;

import android.content.Context;
import android.graphics.Point;

import f.j.a.b.a3.o0;

import java.util.Map;

import m.m_2;
import m.p.x;
import m.u.c.l_2;
import m.u.d.j_2;
import m.u.d.k_2;

public final class DisplayResolutionPlugin extends PluginBase implements q.d.b.c {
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

  public final Context context;
  public final m.f_2 lazyPoint;
  public final String channelName;
  public final Map<String, l_2<Object, Object>> handlers;

  public final Point getPoint() {
    m.f_2 lazy = this.lazyPoint;
    Object value = lazy.getValue();
    return (Point) value;
  }

  public DisplayResolutionPlugin(Context context) {
    super();
    j_2.f(context, "context");
    this.context = context;
    final class PointResolver extends k_2<Point> implements m.u.c.a<Point> {
      @Override
      public final Point e() {
        // Runs only on first access to the point.
        return o0.M(DisplayResolutionPlugin.access$getContext$p(DisplayResolutionPlugin.this));
      }

      public PointResolver() {
        super(0);
      }
    }

    // The point is computed once and cached, so display changes after the first call are not
    // reflected.
    this.lazyPoint = m.g_2.a(new PointResolver());
    this.channelName = "com.melvato.plugins/displayResolution";
    final class PixelCountResolver extends k_2 implements l_2 {
      public final int pixelCount(Object it) {
        // Example: 1920 x 1080 gives 2073600. This is an int product, and the call argument is
        // ignored.
        return access$getPoint$p(DisplayResolutionPlugin.this).x * access$getPoint$p(DisplayResolutionPlugin.this).y;
      }

      @Override
      public Object b(Object it) {
        return this.pixelCount(it);
      }

      public PixelCountResolver() {
        super(1);
      }
    }

    this.handlers = x.b(m_2.a("displayPixelCount", new PixelCountResolver()));
  }

  public static final Context access$getContext$p(DisplayResolutionPlugin $this) {
    return $this.context;
  }

  public static final Point access$getPoint$p(DisplayResolutionPlugin $this) {
    return $this.getPoint();
  }
}
