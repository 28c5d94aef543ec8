/*
 * Reports the current display mode's pixel count to Flutter under displayPixelCount. The display
 * size is read once, lazily, through ExoPlayer's Util.getCurrentDisplayModeSize with the injected
 * context, and the same Point serves every later call.
 */
package app.plugins;

import android.content.Context;
import android.graphics.Point;

import com.google.android.exoplayer2.util.Util;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DisplayResolutionPlugin extends PluginBase implements org.koin.core.component.KoinComponent {
  @Override
  public org.koin.core.Koin getKoin() {
    return org.koin.core.component.KoinComponent.DefaultImpls.getKoin(this);
  }

  @Override
  public String getChannelName() {
    return this.channelName;
  }

  @Override
  public Map<String, Function1<Object, Object>> getHandlers() {
    return this.handlers;
  }

  public final Context context;
  /**
   * Filled on the first getPoint call, so this instance does not see a display mode change made
   * after that.
   */
  public final kotlin.Lazy lazyPoint;
  public final String channelName;
  public final Map<String, Function1<Object, Object>> handlers;

  public final Point getPoint() {
    kotlin.Lazy lazy = this.lazyPoint;
    Object value = lazy.getValue();
    return (Point) value;
  }

  public DisplayResolutionPlugin(Context context) {
    super();
    Intrinsics.checkNotNullParameter(context, "context");
    this.context = context;
    // PointResolver runs inside lazy, so it reads the context only when the first
    // displayPixelCount call arrives.
    final class PointResolver extends Lambda<Point> implements kotlin.jvm.functions.Function0<Point> {
      @Override
      public final Point invoke() {
        return Util.getCurrentDisplayModeSize(DisplayResolutionPlugin.access$getContext$p(DisplayResolutionPlugin.this));
      }

      public PointResolver() {
        super(0);
      }
    }

    this.lazyPoint = kotlin.LazyKt.lazy(new PointResolver());
    this.channelName = "com.melvato.plugins/displayResolution";
    final class PixelCountResolver extends Lambda<Object> implements Function1<Object, Object> {
      public final int pixelCount(Object it) {
        // Width times height of the cached Point; for example, 3840 × 2160 gives 8294400. The call
        // argument is ignored.
        return access$getPoint$p(DisplayResolutionPlugin.this).x * access$getPoint$p(DisplayResolutionPlugin.this).y;
      }

      @Override
      public Object invoke(Object it) {
        return this.pixelCount(it);
      }

      public PixelCountResolver() {
        super(1);
      }
    }

    // Only this key is mapped, so other method names get notImplemented from PluginBase.
    this.handlers = MapsKt.mapOf(TuplesKt.to("displayPixelCount", new PixelCountResolver()));
  }

  public static final Context access$getContext$p(DisplayResolutionPlugin $this) {
    return $this.context;
  }

  public static final Point access$getPoint$p(DisplayResolutionPlugin $this) {
    return $this.getPoint();
  }
}
