/*
 * Declares the contract a cast plugin implements: answering method-channel calls through a result
 * callback, and reacting as the Flutter engine and the host activity attach and detach.
 */
package cast.plugin;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public interface CastMethodPlugin {

    void onMethodCall(MethodCall call, MethodChannel.Result result);

    void onAttachedToEngine(io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding binding);

    void onDetachedFromEngine(io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding binding);

    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
