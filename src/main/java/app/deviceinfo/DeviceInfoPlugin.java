package app.deviceinfo;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** DeviceInfoPlugin */
public final class DeviceInfoPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  public MethodChannel channel;
  public Context context;

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    // This channel name must match the one the Dart side opens.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "horizon_device_info");
    channel.setMethodCallHandler(this);
    // The application context outlives single activities, so it stays usable for later user-agent
    // lookups.
    context = flutterPluginBinding.getApplicationContext();
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Only getUserAgent is handled; every other method reports notImplemented.
    if ("getUserAgent".equals(call.method)) {
      result.success(new UserAgentProvider().getUserAgent(context));
    } else {
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    // Clearing the handler stops calls from reaching this plugin after detach.
    channel.setMethodCallHandler(null);
  }
}
