package app.plugins;

import app.drm.DrmCapabilities;

import java.util.Map;

import m.m_2;
import m.o_2;
import m.p.y;
import m.u.c.l_2;
import m.u.d.j_2;
import m.u.d.k_2;

public final class DrmSystemsPlugin extends PluginBase {
  @Override
  public String getChannelName() {
    return this.channelName;
  }

  @Override
  public Map<String, l_2<Object, Object>> getHandlers() {
    return this.handlers;
  }

  public final DrmCapabilities drmSystems;
  public final String channelName;
  public final Map<String, l_2<Object, Object>> handlers;

  public DrmSystemsPlugin(DrmCapabilities drmSystemsRepository) {
    super();
    j_2.f(drmSystemsRepository, "drmSystemsRepository");
    this.drmSystems = drmSystemsRepository;
    this.channelName = "com.melvato.plugins/drmSystems";
    // Every resolver ignores its argument and reads DrmCapabilities afresh on each call.
    final class DrmSystemResolver extends k_2<String> implements l_2<Object, String> {
      @Override
      public final String b(Object it) {
        return access$getDrmSystems$p(DrmSystemsPlugin.this).getSupportedSchemes();
      }

      public DrmSystemResolver() {
        super(1);
      }
    }

    final class DrmTypeResolver extends k_2<String> implements l_2<Object, String> {
      @Override
      public final String b(Object it) {
        return access$getDrmSystems$p(DrmSystemsPlugin.this).getWidevineName();
      }

      public DrmTypeResolver() {
        super(1);
      }
    }

    final class SecurityLevelResolver extends k_2<String> implements l_2<Object, String> {
      @Override
      public final String b(Object it) {
        // "initialSecurityLevel" is answered with getSystemId.
        return access$getDrmSystems$p(DrmSystemsPlugin.this).getSystemId();
      }

      public SecurityLevelResolver() {
        super(1);
      }
    }

    final class CurrentSecurityResolver extends k_2<String> implements l_2<Object, String> {
      @Override
      public final String b(Object it) {
        // "currentSecurityLevel" is answered with getDeviceName.
        return access$getDrmSystems$p(DrmSystemsPlugin.this).getDeviceName();
      }

      public CurrentSecurityResolver() {
        super(1);
      }
    }

    final class DeviceLevelToggler extends k_2 implements l_2 {
      public final void toggle(Object it) {
        // "toggleDrmDeviceLevel" only calls resetInfo, and the caller receives null.
        DrmSystemsPlugin.access$getDrmSystems$p(DrmSystemsPlugin.this).resetInfo();
      }

      @Override
      public Object b(Object it) {
        toggle(it);
        return o_2.a;
      }

      public DeviceLevelToggler() {
        super(1);
      }
    }

    // The map keys are the method names the caller uses. A name not listed here gets
    // notImplemented.
    this.handlers = y.f(m_2.a("drmSystems", new DrmSystemResolver()), m_2.a("drmType", new DrmTypeResolver()), m_2.a("initialSecurityLevel", new SecurityLevelResolver()), m_2.a("currentSecurityLevel", new CurrentSecurityResolver()), m_2.a("toggleDrmDeviceLevel", new DeviceLevelToggler()));
  }

  public static final DrmCapabilities access$getDrmSystems$p(DrmSystemsPlugin $this) {
    return $this.drmSystems;
  }
}
