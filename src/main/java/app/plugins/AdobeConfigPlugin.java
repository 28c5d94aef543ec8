package app.plugins;

import com.adobe.marketing.mobile.MobileCore;

import java.util.Map;

import m.m_2;
import m.o_2;
import m.p.x;
import m.u.c.l_2;
import m.u.d.k_2;

public final class AdobeConfigPlugin extends PluginBase {
  @Override
  public String getChannelName() {
    return this.channelName;
  }

  @Override
  public Map<String, l_2<Object, Object>> getHandlers() {
    return this.handlers;
  }

  public final String channelName;
  public final Map<String, l_2<Object, Object>> handlers;

  public AdobeConfigPlugin() {
    this.channelName = "com.melvato.plugins/adobeConfiguration";
    // Only "configureWithAppId" is handled. Any other method name is answered with notImplemented
    // by PluginBase.
    this.handlers = x.b(m_2.a("configureWithAppId", AdobeConfigPlugin.ConfigureWithAppIdHandler.INSTANCE));
  }

  public static final class ConfigureWithAppIdHandler extends k_2 implements l_2 {
    public static final AdobeConfigPlugin.ConfigureWithAppIdHandler INSTANCE = new AdobeConfigPlugin.ConfigureWithAppIdHandler();

    public ConfigureWithAppIdHandler() {
      super(1);
    }

    public final void configureWithAppId(Object it) {
      // Arguments that are not strings are passed on as null
      MobileCore.c((String) (it instanceof String ? it : null));
    }

    @Override
    public Object b(Object argument) {
      configureWithAppId(argument);
      // Returning o_2.a makes PluginBase report null to the caller.
      return o_2.a;
    }
  }
}
