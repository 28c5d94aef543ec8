/*
 * Forwards five method channel calls to one DrmCapabilities object passed in at construction. Four
 * calls return strings read from it. The fifth, toggleDrmDeviceLevel, calls resetInfo and returns
 * nothing, which PluginBase reports as null. Every handler ignores the call argument and reaches
 * the shared drmSystems field through the access$ accessor.
 */
package app.plugins;

import app.drm.DrmCapabilities;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DrmSystemsPlugin extends PluginBase {
  @Override
  public String getChannelName() {
    return this.channelName;
  }

  @Override
  public Map<String, Function1<Object, Object>> getHandlers() {
    return this.handlers;
  }

  /**
   * Supplied by the caller. PluginsModuleKt passes a freshly built DrmCapabilities when it builds
   * the plugin list.
   */
  public final DrmCapabilities drmSystems;
  public final String channelName;
  public final Map<String, Function1<Object, Object>> handlers;

  public DrmSystemsPlugin(DrmCapabilities drmSystemsRepository) {
    super();
    Intrinsics.checkNotNullParameter(drmSystemsRepository, "drmSystemsRepository");
    this.drmSystems = drmSystemsRepository;
    this.channelName = "com.melvato.plugins/drmSystems";
    final class DrmSystemResolver extends Lambda<String> implements Function1<Object, String> {
      @Override
      public final String invoke(Object it) {
        return access$getDrmSystems$p(DrmSystemsPlugin.this).getSupportedSchemes();
      }

      public DrmSystemResolver() {
        super(1);
      }
    }

    final class DrmTypeResolver extends Lambda<String> implements Function1<Object, String> {
      @Override
      public final String invoke(Object it) {
        return access$getDrmSystems$p(DrmSystemsPlugin.this).getWidevineName();
      }

      public DrmTypeResolver() {
        super(1);
      }
    }

    final class SecurityLevelResolver extends Lambda<String> implements Function1<Object, String> {
      @Override
      public final String invoke(Object it) {
        return access$getDrmSystems$p(DrmSystemsPlugin.this).getSystemId();
      }

      public SecurityLevelResolver() {
        super(1);
      }
    }

    final class CurrentSecurityResolver extends Lambda<String> implements Function1<Object, String> {
      @Override
      public final String invoke(Object it) {
        return access$getDrmSystems$p(DrmSystemsPlugin.this).getDeviceName();
      }

      public CurrentSecurityResolver() {
        super(1);
      }
    }

    final class DeviceLevelToggler extends Lambda implements Function1 {
      public final void toggle(Object it) {
        DrmSystemsPlugin.access$getDrmSystems$p(DrmSystemsPlugin.this).resetInfo();
      }

      @Override
      public Object invoke(Object it) {
        toggle(it);
        // The Unit return makes PluginBase send null back as the result.
        return Unit.INSTANCE;
      }

      public DeviceLevelToggler() {
        super(1);
      }
    }

    // Each key maps to a DrmCapabilities call with a different name: drmSystems reads
    // getSupportedSchemes, drmType reads getWidevineName, initialSecurityLevel reads getSystemId,
    // currentSecurityLevel reads getDeviceName, and toggleDrmDeviceLevel calls resetInfo. The raw
    // Map cast widens the typed map to the map type PluginBase expects.
    this.handlers = (Map) MapsKt.mapOf(TuplesKt.to("drmSystems", new DrmSystemResolver()), TuplesKt.to("drmType", new DrmTypeResolver()), TuplesKt.to("initialSecurityLevel", new SecurityLevelResolver()), TuplesKt.to("currentSecurityLevel", new CurrentSecurityResolver()), TuplesKt.to("toggleDrmDeviceLevel", new DeviceLevelToggler()));
  }

  public static final DrmCapabilities access$getDrmSystems$p(DrmSystemsPlugin $this) {
    return $this.drmSystems;
  }
}
