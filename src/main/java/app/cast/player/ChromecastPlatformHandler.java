/*
 * Android side of the cast plugin for non-TV devices: when the engine attaches it builds one
 * CastPlugin, shares a ChannelRegistry with it, and opens ten event channels whose sinks or
 * mappers sit in that registry while Flutter listens. Method calls from Flutter are parsed by
 * ArgumentsParser and turned into calls on the CastPlugin. Each call that returns normally is
 * answered with success and a null value. onAttachedToEngine must run before the activity
 * callbacks or any handled method, because it creates activeSessionSender, which they dereference.
 * The session and volume listeners are read only when their channels gain a subscriber.
 */
package app.cast.player;

import android.content.Context;

import app.json.GsonProvider;
import cast.media.CastRequest;
import cast.plugin.CastMethodPlugin;
import app.playback.args.ArgumentsParser;
import cast.plugin.channel.ChannelRegistry;
import cast.plugin.channel.ConnectionStateSink;
import cast.plugin.channel.AudioTrackMapper;
import cast.plugin.channel.MediaInfoMapper;
import cast.plugin.channel.PlaybackStateMapper;
import cast.plugin.channel.TrackMapper;
import cast.plugin.channel.VolumeSink;
import cast.plugin.handler.SenderVolumeHandler;
import channel.bridge.EventChannelHandler;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ChromecastPlatformHandler implements CastMethodPlugin {
    /**
     * Created in onAttachedToEngine and null until then; all cast commands and session-listener
     * registration go through it.
     */
    public CastPlugin activeSessionSender;
    /**
     * Wraps activeSessionSender and is also the value returned by getVolumeListener, so it is null
     * before the engine attaches.
     */
    public SenderVolumeHandler volumeSender;
    /**
     * Handed to ConnectionStateSink when the connectionState channel gains a listener; a value set
     * later does not reach a sink already built, since the constructor received the earlier
     * reference.
     */
    public Function1<? super Boolean, Unit> activeSessionListener;

    /**
     * The cast only narrows the wildcard: a function that accepts some supertype of Boolean also
     * accepts a Boolean, so callers may pass one in.
     */
    @SuppressWarnings("unchecked")
    public final Function1<Boolean, Unit> getActiveSessionListener() {
        return (Function1<Boolean, Unit>) this.activeSessionListener;
    }

    public final void setActiveSessionListener(Function1<? super Boolean, Unit> activeSessionListener) {
        this.activeSessionListener = activeSessionListener;
    }

    /**
     * Handed to VolumeSink when the volume channel gains a listener, with the same timing rule as
     * activeSessionListener.
     */
    public Function1<? super Double, Unit> activeVolumeListener;

    /**
     * Same wildcard narrowing as getActiveSessionListener, here for Double values.
     */
    @SuppressWarnings("unchecked")
    public final Function1<Double, Unit> getActiveVolumeListener() {
        return (Function1<Double, Unit>) this.activeVolumeListener;
    }

    public final void setActiveVolumeListener(Function1<? super Double, Unit> activeVolumeListener) {
        this.activeVolumeListener = activeVolumeListener;
    }

    /**
     * SenderVolumeHandler is itself a Function1 of Double, so the handler is returned directly as
     * the listener.
     */
    public final Function1<Double, Unit> getVolumeListener() {
        return this.volumeSender;
    }

    /**
     * Passed to the CastPlugin as its GsonProvider; one instance per handler.
     */
    public final GsonProvider sessionStore;
    public final ArgumentsParser argumentParser;
    /**
     * Shared with the CastPlugin: the event channels write sinks and mappers into it, and the
     * CastPlugin is built over this same registry.
     */
    public final ChannelRegistry stateHub;

    /**
     * The fields are final, so the registry the event channels write to and the one given to
     * CastPlugin stay the same object for the handler's lifetime.
     */
    public ChromecastPlatformHandler() {
        this.sessionStore = new GsonProvider();
        this.argumentParser = new ArgumentsParser();
        this.stateHub = new ChannelRegistry();
    }

    // Each event channel keeps its sink in the registry while a listener is attached.
    public final void registerChannels(FlutterPlugin.FlutterPluginBinding binding) {
        // Here and on the error and position channels the raw sink is stored; the other channels
        // wrap their sink in a mapper before storing it.
        new EventChannel(binding.getBinaryMessenger(), "horizon_chromecast/customMessage")
                .setStreamHandler(new EventChannelHandler(
                    sink -> {
                        stateHub.setTracksSink(sink);
                        return Unit.INSTANCE;
                    },
                    () -> {
                        stateHub.setTracksSink(null);
                        return Unit.INSTANCE;
                    },
                    () -> stateHub.getTracksSink()));
        new EventChannel(binding.getBinaryMessenger(), "horizon_chromecast/mediaInformation")
                .setStreamHandler(new EventChannelHandler(
                    sink -> {
                        stateHub.setMediaInfoMapper(new MediaInfoMapper(sink));
                        return Unit.INSTANCE;
                    },
                    () -> {
                        stateHub.setMediaInfoMapper(null);
                        return Unit.INSTANCE;
                    },
                    () -> stateHub.getMediaInfoMapper()));
        new EventChannel(binding.getBinaryMessenger(), "horizon_chromecast/connectionState")
                .setStreamHandler(new EventChannelHandler(
                    sink -> {
                        // getActiveSessionListener is called when Flutter subscribes, so the
                        // listener must be set before then for this sink to receive it; it may
                        // still be null.
                        stateHub.setConnectionStateSink(new ConnectionStateSink(sink, getActiveSessionListener()));
                        return Unit.INSTANCE;
                    },
                    () -> {
                        stateHub.setConnectionStateSink(null);
                        return Unit.INSTANCE;
                    },
                    () -> stateHub.getConnectionStateSink()));
        // Subscriptions here fill the AudioTrackMapper slot, while audioTracks below fills the
        // TrackMapper slot and textTracks the TextTrackMapper slot.
        new EventChannel(binding.getBinaryMessenger(), "horizon_chromecast/devices")
                .setStreamHandler(new EventChannelHandler(
                    sink -> {
                        stateHub.setAudioTrackMapper(new AudioTrackMapper(sink));
                        return Unit.INSTANCE;
                    },
                    () -> {
                        stateHub.setAudioTrackMapper(null);
                        return Unit.INSTANCE;
                    },
                    () -> stateHub.getAudioTrackMapper()));
        // audioTracks and textTracks both wrap their sink in TrackMapper but keep it in separate
        // slots, so cancelling one leaves the other in place.
        new EventChannel(binding.getBinaryMessenger(), "horizon_chromecast/audioTracks")
                .setStreamHandler(new EventChannelHandler(
                    sink -> {
                        stateHub.setTrackMapper(new TrackMapper(sink));
                        return Unit.INSTANCE;
                    },
                    () -> {
                        stateHub.setTrackMapper(null);
                        return Unit.INSTANCE;
                    },
                    () -> stateHub.getTrackMapper()));
        // The error channel keeps its raw sink in the MediaStatusSink slot.
        new EventChannel(binding.getBinaryMessenger(), "horizon_chromecast/error")
                .setStreamHandler(new EventChannelHandler(
                    sink -> {
                        stateHub.setMediaStatusSink(sink);
                        return Unit.INSTANCE;
                    },
                    () -> {
                        stateHub.setMediaStatusSink(null);
                        return Unit.INSTANCE;
                    },
                    () -> stateHub.getMediaStatusSink()));
        new EventChannel(binding.getBinaryMessenger(), "horizon_chromecast/mediaPlayerState")
                .setStreamHandler(new EventChannelHandler(
                    sink -> {
                        stateHub.setPlaybackStateMapper(new PlaybackStateMapper(sink));
                        return Unit.INSTANCE;
                    },
                    () -> {
                        stateHub.setPlaybackStateMapper(null);
                        return Unit.INSTANCE;
                    },
                    () -> stateHub.getPlaybackStateMapper()));
        new EventChannel(binding.getBinaryMessenger(), "horizon_chromecast/position")
                .setStreamHandler(new EventChannelHandler(
                    sink -> {
                        stateHub.setPlaybackStateSink(sink);
                        return Unit.INSTANCE;
                    },
                    () -> {
                        stateHub.setPlaybackStateSink(null);
                        return Unit.INSTANCE;
                    },
                    () -> stateHub.getPlaybackStateSink()));
        new EventChannel(binding.getBinaryMessenger(), "horizon_chromecast/textTracks")
                .setStreamHandler(new EventChannelHandler(
                    sink -> {
                        stateHub.setTextTrackMapper(new TrackMapper(sink));
                        return Unit.INSTANCE;
                    },
                    () -> {
                        stateHub.setTextTrackMapper(null);
                        return Unit.INSTANCE;
                    },
                    () -> stateHub.getTextTrackMapper()));
        new EventChannel(binding.getBinaryMessenger(), "horizon_chromecast/volume")
                .setStreamHandler(new EventChannelHandler(
                    sink -> {
                        // getActiveVolumeListener is read at subscribe time, like the session
                        // listener on connectionState.
                        stateHub.setVolumeMapper(new VolumeSink(sink, getActiveVolumeListener()));
                        return Unit.INSTANCE;
                    },
                    () -> {
                        stateHub.setVolumeMapper(null);
                        return Unit.INSTANCE;
                    },
                    () -> stateHub.getVolumeMapper()));
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Failures here are ignored.
        try {
            // Called only for its side effect of creating the shared CastContext for the
            // application; the returned instance is discarded and CastPlugin does not receive it.
            com.google.android.gms.cast.framework.CastContext.getSharedInstance(binding.getApplicationContext());
        } catch (Throwable ignored) {
        }
        Context context = binding.getApplicationContext();
        // The crash reporter and config are made fresh on each attach, while stateHub and
        // sessionStore belong to the handler, so a second attach builds a new CastPlugin over the
        // same registry.
        CastPlugin sender = new CastPlugin(stateHub, context, sessionStore, new NoOpCrashReporter(), new DefaultCastConfig());
        activeSessionSender = sender;
        volumeSender = new SenderVolumeHandler(sender);
        // Channels are registered last, after activeSessionSender and volumeSender exist.
        registerChannels(binding);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // Session listening starts with the activity and is undone in onDetachedFromActivity.
        activeSessionSender.registerSessionListener();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // A null or unknown method name falls through the switch and is still answered with
        // success.
        String str = call.method;
        if (str != null) {
            switch (str) {
                case "setPosition":
                    // A null result skips the call, so an unreadable argument leaves the session
                    // untouched.
                    Number parseLong = argumentParser.parseLong(call.arguments);
                    if (parseLong != null) {
                        // The value is taken as seconds, so 5 seeks to 5 s.
                        activeSessionSender.setProgressIntervalSeconds(parseLong.longValue());
                    }
                    break;
                case "attach":
                    // The result of parseNamespace goes to startSession without a null check.
                    activeSessionSender.startSession(argumentParser.parseNamespace(call.arguments));
                    break;
                case "sendCustomMessage":
                    String asTextOrNull = argumentParser.parseString(call.arguments);
                    if (asTextOrNull != null) {
                        activeSessionSender.sendMessage(asTextOrNull);
                    }
                    break;
                case "cast":
                    // Both the pair and its second value are dereferenced, so parseCafRequest must
                    // return a non-null pair with a non-null second value; otherwise the call
                    // throws and no success reply is sent.
                    Pair<CastRequest.CafRequest, Long> parseEvent = argumentParser.parseCafRequest(call.arguments);
                    activeSessionSender.loadMedia(parseEvent.getFirst(), parseEvent.getSecond().longValue());
                    break;
                // play and pause share togglePlayPause, so the method name does not choose the
                // resulting state.
                case "play":
                case "pause":
                    activeSessionSender.togglePlayPause();
                    break;
                // stop maps to pausePlayback.
                case "stop":
                    activeSessionSender.pausePlayback();
                    break;
                case "setTextTrack":
                    String asString = argumentParser.parseStringOption(call.arguments);
                    if (asString != null) {
                        activeSessionSender.selectTextLanguage(asString);
                    }
                    break;
                // disconnect maps to reconnectSession, and connect below maps to removeRoute with
                // the parsed label.
                case "disconnect":
                    activeSessionSender.reconnectSession();
                    break;
                case "setVolume":
                    Number asDouble = argumentParser.parseDouble(call.arguments);
                    if (asDouble != null) {
                        activeSessionSender.setVolume(asDouble.doubleValue());
                    }
                    break;
                case "connect":
                    String asLabelOrNull = argumentParser.parseStringValue(call.arguments);
                    if (asLabelOrNull != null) {
                        activeSessionSender.removeRoute(asLabelOrNull);
                    }
                    break;
                // Takes no arguments; it asks the sender to notify its session listeners.
                case "requestMediaSession":
                    activeSessionSender.notifySessionListeners();
                    break;
                case "setAudioTrack":
                    String asNullableString = argumentParser.parseStringArgument(call.arguments);
                    if (asNullableString != null) {
                        activeSessionSender.selectAudioLanguage(asNullableString);
                    }
                    break;
            }
        }
        // Reached for handled, skipped and unknown methods alike, so Flutter sees the same reply
        // whether or not anything was sent to the cast session.
        result.success(null);
    }

    @Override
    public void onDetachedFromActivity() {
        // Pairs with registerSessionListener in onAttachedToActivity.
        activeSessionSender.unregisterSessionListener();
    }

    /**
     * Nothing is torn down here; the CastPlugin, its registry and the event channel handlers stay
     * as they are.
     */
    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    }
}
