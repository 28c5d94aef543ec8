/*
 * Answers a shortestSide call with a display size in density-independent units, or with a fixed
 * 600.0 when an injected ActionSpec reports enabled. The ActionSpec comes from the global Koin
 * root scope through a lazy KoinResolver. Construction therefore needs Koin started, but the
 * lookup waits until the first call, and the first resolved object is kept for later calls.
 * Display metrics are read from the system resources on each call rather than cached.
 */
package app.plugins;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import channel.bridge.ActionSpec;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

public final class DisplayMetricsPlugin extends PluginBase implements org.koin.core.component.KoinComponent {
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

  /**
   * Holds the KoinResolver. The first getValue triggers the lookup and caches its result, so a
   * Factory-kind ActionSpec is still built only once per plugin.
   */
  public final kotlin.Lazy lazyService;
  public final String channelName;
  public final Map<String, Function1<Object, Object>> handlers;

  public final DisplayMetrics getSystemDisplayMetrics() {
    // Resources.getSystem gives the system-wide metrics rather than an application's own
    // resources.
    Resources system = Resources.getSystem();
    Intrinsics.checkNotNullExpressionValue(system, "Resources.getSystem()");
    DisplayMetrics displayMetrics = system.getDisplayMetrics();
    Intrinsics.checkNotNullExpressionValue(displayMetrics, "Resources.getSystem().displayMetrics");
    return displayMetrics;
  }

  public final ActionSpec getService() {
    kotlin.Lazy lazy = this.lazyService;
    Object value = lazy.getValue();
    return (ActionSpec) value;
  }

  public DisplayMetricsPlugin() {
    // getKoin reads the global context, so constructing this plugin before Koin starts throws.
    org.koin.core.scope.Scope scope = this.getKoin().getScopeRegistry().getRootScope();
    this.lazyService = kotlin.LazyKt.lazy(new DisplayMetricsPlugin.KoinResolver(scope, null, null));
    this.channelName = "com.melvato.plugins/displayMetrics";
    final class ShortestSideResolver extends Lambda<Object> implements Function1<Object, Object> {
      // 600.0 when the service flag is set, otherwise the shorter display side divided by density
      @Override
      public final Object invoke(Object it) {
        Number number;
        if (DisplayMetricsPlugin.access$getService(DisplayMetricsPlugin.this).isEnabled()) {
          number = 600.0;
        } else {
          int widthPixels = DisplayMetricsPlugin.access$getSystemDisplayMetrics(DisplayMetricsPlugin.this).widthPixels;
          int heightPixels = DisplayMetricsPlugin.access$getSystemDisplayMetrics(DisplayMetricsPlugin.this).heightPixels;
          // For example, 1080 by 2340 pixels at density 2.75 gives 1080 / 2.75 ≈ 392.7. This
          // branch yields a boxed Float, while the 600.0 branch yields a boxed Double.
          number = (widthPixels >= heightPixels ? heightPixels : widthPixels) / DisplayMetricsPlugin.access$getSystemDisplayMetrics(DisplayMetricsPlugin.this).density;
        }
        return number;
      }

      public ShortestSideResolver() {
        super(1);
      }
    }

    this.handlers = MapsKt.mapOf(TuplesKt.to("shortestSide", new ShortestSideResolver()));
  }

  public static final ActionSpec access$getService(DisplayMetricsPlugin $this) {
    return $this.getService();
  }

  public static final DisplayMetrics access$getSystemDisplayMetrics(DisplayMetricsPlugin $this) {
    return $this.getSystemDisplayMetrics();
  }

  /**
   * Captures scope, qualifier and parameters at construction and performs one scope.get for
   * ActionSpec when invoked. The constructor passes null for both the qualifier and the
   * parameters.
   */
  public static final class KoinResolver extends Lambda implements kotlin.jvm.functions.Function0 {
    public final org.koin.core.scope.Scope scope;
    public final org.koin.core.qualifier.Qualifier qualifier;
    public final kotlin.jvm.functions.Function0 parameters;

    @Override
    public final Object invoke() {
      org.koin.core.scope.Scope scope = this.scope;
      org.koin.core.qualifier.Qualifier qualifier = this.qualifier;
      kotlin.jvm.functions.Function0 parameters = this.parameters;
      return scope.get(Reflection.getOrCreateKotlinClass(ActionSpec.class), qualifier, parameters);
    }

    public KoinResolver(org.koin.core.scope.Scope scope, org.koin.core.qualifier.Qualifier qualifier, kotlin.jvm.functions.Function0 parameters) {
      super(0);
      this.scope = scope;
      this.qualifier = qualifier;
      this.parameters = parameters;
    }
  }
}
