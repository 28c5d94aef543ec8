/*
 * Flutter plugin entry point that picks a platform handler when attached to an engine and forwards
 * everything to it. TV devices get UnsupportedPlatformHandler and all others
 * ChromecastPlatformHandler, and the choice holds until the next engine attach. The method channel
 * is created here and its calls go straight to the handler, which also receives the engine and
 * activity lifecycle callbacks.
 */
package app.cast.player;

import android.content.Context;

import cast.plugin.CastMethodPlugin;
import app.device.DeviceTypeKt;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class ChromecastPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    public MethodChannel channel;
    public CastMethodPlugin platformHandler;

    public ChromecastPlugin() {
    }

    public final CastMethodPlugin getPlatformHandler() {
        return this.platformHandler;
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        Context context = binding.getApplicationContext();
        // Chosen once per engine attach from the application context.
        this.platformHandler = DeviceTypeKt.isTv(context) ? new UnsupportedPlatformHandler() : new ChromecastPlatformHandler();
        MethodChannel methodChannel = new MethodChannel(binding.getBinaryMessenger(), "horizon_chromecast");
        this.channel = methodChannel;
        methodChannel.setMethodCallHandler(this);
        // The handler's own attach runs after the method call handler is set; for
        // ChromecastPlatformHandler this is where its event channels are registered.
        getPlatformHandler().onAttachedToEngine(binding);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        getPlatformHandler().onDetachedFromEngine(binding);
        // channel is only set in onAttachedToEngine, so this relies on an earlier attach.
        this.channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        getPlatformHandler().onMethodCall(call, result);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        getPlatformHandler().onAttachedToActivity(binding);
    }

    /**
     * Config-change detach and reattach do nothing, so the handler's session listener stays
     * registered while the activity is recreated.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    }

    @Override
    public void onDetachedFromActivity() {
        getPlatformHandler().onDetachedFromActivity();
    }
}
