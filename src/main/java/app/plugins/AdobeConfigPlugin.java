/*
 * Exposes one method channel call, configureWithAppId, which hands its argument to the Adobe
 * mobile SDK's MobileCore.configureWithAppID. The channel name and handler map are fixed at
 * construction and read back through the PluginBase getters.
 */
package app.plugins;

import com.adobe.marketing.mobile.MobileCore;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class AdobeConfigPlugin extends PluginBase {
  @Override
  public String getChannelName() {
    return this.channelName;
  }

  @Override
  public Map<String, Function1<Object, Object>> getHandlers() {
    return this.handlers;
  }

  public final String channelName;
  public final Map<String, Function1<Object, Object>> handlers;

  public AdobeConfigPlugin() {
    this.channelName = "com.melvato.plugins/adobeConfiguration";
    // Only the configureWithAppId key is mapped, so any other method name on this channel reaches
    // PluginBase's not-implemented branch.
    this.handlers = MapsKt.mapOf(TuplesKt.to("configureWithAppId", AdobeConfigPlugin.ConfigureWithAppIdHandler.INSTANCE));
  }

  public static final class ConfigureWithAppIdHandler extends Lambda<Object> implements Function1<Object, Object> {
    /**
     * A single shared handler instance serves every AdobeConfigPlugin, since it holds no state.
     */
    public static final AdobeConfigPlugin.ConfigureWithAppIdHandler INSTANCE = new AdobeConfigPlugin.ConfigureWithAppIdHandler();

    public ConfigureWithAppIdHandler() {
      super(1);
    }

    public final void configureWithAppId(Object it) {
      // Arguments that are not strings are passed on as null
      MobileCore.configureWithAppID((String) (it instanceof String ? it : null));
    }

    @Override
    public Object invoke(Object argument) {
      configureWithAppId(argument);
      // Returning Unit.INSTANCE makes PluginBase report null to the caller.
      return Unit.INSTANCE;
    }
  }
}
