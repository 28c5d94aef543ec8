/*
 * Bridges a Flutter MethodChannel to an analytics tracker. onAttachedToEngine registers this
 * object as the handler for one channel. onMethodCall switches on the method name, converts the
 * raw arguments through MetadataParser, and forwards them to an AnalyticsTracker fetched lazily
 * from Koin. Each call that returns normally is acknowledged with a string: a fixed text for
 * getConvivaVersion and an empty string for every other name.
 */
package horizon.analytics;

import app.metadata.parse.MetadataParser;
import conviva.model.ConvivaCustomInfo;
import conviva.model.ConvivaDeviceInfo;
import conviva.model.ConvivaPlaybackEvent;
import conviva.model.ConvivaSettingsInfo;
import horizon.analytics.conviva.AnalyticsTracker;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.koin.core.component.KoinComponent;

/**
 * Plugin entrypoint between MethodChannel and Conviva
 **/
public final class AnalyticsPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, KoinComponent {
    /**
     * Resolved on the first getTracker() call, not at construction; getKoin().getScopeRegistry().getRootScope() itself is
     * evaluated when the plugin is created. Every handled method except getConvivaVersion goes
     * through this lookup.
     */
    public final Lazy tracker = LazyKt.lazy(new TrackerProvider(getKoin().getScopeRegistry().getRootScope(), null, null));
    /**
     * Set in onAttachedToEngine and read again in onDetachedFromEngine; it is never reset to null.
     */
    public MethodChannel channel;
    /**
     * Converts the untyped channel arguments into model objects, strings and doubles; every as*
     * helper below delegates to it.
     */
    public final MetadataParser mapper = new MetadataParser();

    /***********************
     * FlutterPlugin
     ***********************/
    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // Calls sent on the name horizon_analytics through this binding's messenger arrive at
        // onMethodCall.
        MethodChannel methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "horizon_analytics");
        this.channel = methodChannel;
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Assumes onAttachedToEngine already ran; otherwise channel is null and the next call
        // throws.
        MethodChannel methodChannel = this.channel;
        methodChannel.setMethodCallHandler(null);
    }

    /***********************************
     * MethodChannel.MethodCallHandler
     ***********************************/
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String methodName = call.method;
        // The reply for every method except getConvivaVersion, including names that no case
        // matches.
        String stringResult = "";

        // A null method name skips the switch, so the tracker is never resolved and the reply is
        // still "".
        if (methodName != null) {
            switch (methodName) {
                // Answered without calling getTracker, so it works even before Koin can supply a
                // tracker.
                case "getConvivaVersion":
                    stringResult = "4.0.13.171 \n4.0.6.52";
                    break;
                case "trackPlaybackEnded":
                    getTracker().onPlaybackEnded();
                    break;
                // Device info and settings are both parsed from the same arguments object; the
                // session starts only when both parse to non-null, otherwise the call is
                // acknowledged and nothing happens.
                case "startSession": {
                    ConvivaDeviceInfo deviceInfo = asDeviceInfo(call.arguments);
                    if (deviceInfo != null) {
                        ConvivaSettingsInfo settingsInfo = asSettingsInfo(call.arguments);
                        if (settingsInfo != null) {
                            getTracker().startSession(deviceInfo, settingsInfo);
                        }
                    }
                    break;
                }
                case "updateDeviceMetadata": {
                    ConvivaDeviceInfo deviceInfo2 = asDeviceInfo(call.arguments);
                    if (deviceInfo2 != null) {
                        getTracker().updateDeviceInfo(deviceInfo2);
                    }
                    break;
                }
                case "setMetadata": {
                    ConvivaCustomInfo customInfo = asCustomInfo(call.arguments);
                    if (customInfo != null) {
                        getTracker().setCustomInfo(customInfo);
                    }
                    break;
                }
                case "endSession":
                    getTracker().endSession();
                    break;
                case "trackAppEvent":
                    // Unlike the metadata cases above, these converted values go to the tracker
                    // without a null check.
                    getTracker().trackAppEvent(asString(call.arguments));
                    break;
                case "trackPlaybackEvent":
                    getTracker().trackPlaybackEvent(asPlaybackEvent(call.arguments));
                    break;
                case "trackFatalError":
                    getTracker().onFatalError(asErrorMessage(call.arguments));
                    break;
                case "setStreamUrl":
                    getTracker().setStreamUrl(asStreamUrl(call.arguments));
                    break;
                case "startSeek":
                    getTracker().onSeekStarted(asPosition(call.arguments));
                    break;
                case "endSeek":
                    getTracker().onSeekEnded(asPosition(call.arguments));
                    break;
                case "play":
                    getTracker().onPlay();
                    break;
                case "pause":
                    getTracker().onPause();
                    break;
                case "buffering":
                    getTracker().onBuffering();
                    break;
                case "bitrate":
                    getTracker().onBitrate(asBitrate(call.arguments));
                    break;
                case "stop":
                    getTracker().stop();
                    break;
                case "appBackground":
                    getTracker().onAppBackground();
                    break;
                case "appForeground":
                    getTracker().onAppForeground();
                    break;
                case "userWaitStarted":
                    getTracker().onUserWaitStarted();
                    break;
                case "userWaitEnded":
                    getTracker().onUserWaitEnded();
                    break;
                // Unknown names get result.success("") rather than notImplemented, so the caller
                // can't tell them apart from handled calls.
                default:
                    break;
            }
        }
        // Reached only if the tracker call returned normally; an exception thrown by the tracker
        // or by the Koin lookup skips this reply.
        result.success(stringResult);
    }

    /*************************
     * Argument transformers
     *************************/
    public final String asString(Object rawAttr) {
        return mapper.toStringSafe(rawAttr);
    }

    public final ConvivaCustomInfo asCustomInfo(Object rawMetadata) {
        return mapper.parseContentMetadata(rawMetadata);
    }

    public final ConvivaSettingsInfo asSettingsInfo(Object rawSettings) {
        return mapper.parseConvivaConfig(rawSettings);
    }

    public final ConvivaDeviceInfo asDeviceInfo(Object rawDeviceMetadata) {
        return mapper.parseDeviceMetadata(rawDeviceMetadata);
    }

    public final String asStreamUrl(Object rawStreamUrl) {
        return mapper.coerceString(rawStreamUrl);
    }

    /**
     * Uses parseErrorEvent to build the ConvivaPlaybackEvent that trackPlaybackEvent receives.
     */
    public final ConvivaPlaybackEvent asPlaybackEvent(Object rawEvent) {
        return mapper.parseErrorEvent(rawEvent);
    }

    public final double asPosition(Object rawPosition) {
        return mapper.toDoubleSafe(rawPosition);
    }

    public final double asBitrate(Object rawAttr) {
        return mapper.coerceDouble(rawAttr);
    }

    public final String asErrorMessage(Object rawAttr) {
        return mapper.toStringOrEmpty(rawAttr);
    }

    /***************************
     * Koin component provider
     ***************************/
    public final AnalyticsTracker getTracker() {
        return (AnalyticsTracker) tracker.getValue();
    }

    @Override
    public org.koin.core.Koin getKoin() {
        // The default KoinComponent lookup. The tracker field's initializer calls it, so Koin must
        // be started before this plugin is constructed.
        return KoinComponent.DefaultImpls.getKoin(this);
    }
}
