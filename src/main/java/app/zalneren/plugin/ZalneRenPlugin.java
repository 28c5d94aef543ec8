/*
 * Flutter plugin that connects Dart to the in-app flow. Calls on the "horizon_in_app_flow" method
 * channel start the flow activity through ZalneRenLauncher, and the activity's result returns in
 * onActivityResult. From there it is forwarded to Dart on the error or endFlow event channel. The
 * activity field follows the attach and detach callbacks, and each channel's sink field is filled
 * and cleared by its stream handler lambdas.
 */
package app.zalneren.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Map;

import app.auth.params.ParamsParser;
import app.zalneren.config.ZalneRenLauncher;
import channel.bridge.EventChannelHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import kotlin.Unit;

public final class ZalneRenPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
        PluginRegistry.ActivityResultListener {

    public Activity activity;

    public MethodChannel channel;
    public String fontPath;

    public EventChannel.EventSink endFlowCallback;
    public EventChannel.EventSink errorCallback;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // Dart must use this exact channel name, and the event channel names below must match as
        // well.
        channel = new MethodChannel(binding.getBinaryMessenger(), "horizon_in_app_flow");
        channel.setMethodCallHandler(this);

        String path;
        // Any failure in the asset lookup leaves fontPath null, and that null is still sent to the
        // flow as HEADER_TYPEFACE_PATH.
        try {
            path = binding.getFlutterAssets().getAssetFilePathByName("packages/horizon_ui_kit/assets/fonts/InterstatePro-Light.otf");
        } catch (Throwable e) {
            path = null;
        }
        fontPath = path;

        final EventChannel eventChannel = new EventChannel(binding.getBinaryMessenger(), "horizon_in_app_flow/error");
        // Of the three lambdas, the first stores the given sink, the second clears it, and the
        // third returns the current one. The endFlow channel below follows the same pattern.
        eventChannel.setStreamHandler(new EventChannelHandler(
            callback -> {
                errorCallback = callback;
                return Unit.INSTANCE;
            },
            () -> {
                errorCallback = null;
                return Unit.INSTANCE;
            },
            () -> errorCallback));

        final EventChannel endFlowEventChannel = new EventChannel(binding.getBinaryMessenger(), "horizon_in_app_flow/endFlow");
        endFlowEventChannel.setStreamHandler(new EventChannelHandler(
            callback -> {
                endFlowCallback = callback;
                return Unit.INSTANCE;
            },
            () -> {
                endFlowCallback = null;
                return Unit.INSTANCE;
            },
            () -> endFlowCallback));
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Without an attached activity, the call is answered with an error.
        if (activity != null) {
            // A null or unknown method name launches nothing but is still answered with success.
            final String method = call.method;
            if (method != null) {
                switch (method) {
                    case "registration":
                        ZalneRenLauncher.INSTANCE.launchRegistration(activity, fontPath, ParamsParser.INSTANCE.parseAuthParams(call.arguments));
                        break;
                    case "restoreUsername":
                        ZalneRenLauncher.INSTANCE.launchRestoreUsername(activity, fontPath, ParamsParser.INSTANCE.parseAuthParams(call.arguments));
                        break;
                    case "restorePassword":
                        ZalneRenLauncher.INSTANCE.launchRestorePassword(activity, fontPath, ParamsParser.INSTANCE.parseAuthParams(call.arguments));
                        break;
                    case "handleUrl":
                        // The deep link and the flow params are both parsed from the same
                        // arguments object.
                        ZalneRenLauncher.INSTANCE.launchDeepLink(activity, fontPath, ParamsParser.INSTANCE.parseDeepLinkKey(call.arguments), ParamsParser.INSTANCE.parseAuthParams(call.arguments));
                        break;
                    default:
                        // ignored
                        break;
                }
            }
            // This answers as soon as the activity has been started, not when the flow ends. The
            // flow's outcome arrives later through the event channels.
            result.success(null);
        } else {
            result.error("NO_ACTIVITY", "No activity is attached", null);
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // Only the method handler is removed here. The event channel handlers and any stored sinks
        // stay in place.
        channel.setMethodCallHandler(null);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        // 301 is the request code the flow activity is started with
        if (requestCode == 301) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    final Bundle extras = data.getExtras();
                    if (extras != null) {

                        // Integer.MIN_VALUE marks that no error code is present. For example,
                        // FlowResultHandler sending code 7 makes the error sink receive 7. A real
                        // code equal to MIN_VALUE would be treated as a normal end of flow.
                        int flowErrorCode = extras.getInt("ERROR_CODE_KEY", Integer.MIN_VALUE);
                        if (flowErrorCode != Integer.MIN_VALUE) {
                            if (errorCallback != null) {
                                errorCallback.success(flowErrorCode);
                            }
                        } else {

                            // Missing extras default to "", so Dart always receives all three
                            // keys.
                            String flowType = extras.getString("FLOW_TYPE", "");

                            String login = extras.getString("response login", "");
                            String password = extras.getString("response password", "");

                            if (endFlowCallback != null) {
                                Map<String, String> eventResult = new LinkedHashMap<>();
                                eventResult.put("flowType", flowType);
                                eventResult.put("login", login);
                                eventResult.put("password", password);
                                endFlowCallback.success(eventResult);
                            }
                        }
                        // The result counts as handled even when no Dart listener is present, in
                        // which case the event is lost. Other request codes, a result code other
                        // than OK, or missing extras return false and leave the result to other
                        // listeners.
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
        // Registering here is what makes onActivityResult receive the result of the 301 request.
        binding.addActivityResultListener(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Until reattachment, method calls receive an error result.
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
        binding.addActivityResultListener(this);
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }
}
