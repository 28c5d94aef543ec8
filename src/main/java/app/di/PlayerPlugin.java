/*
 * Bridges Flutter method calls to two native players, a main one and an advertisement one, each
 * owned by its own PlayerChannelPlugin. On attach, the main provider and, when none exists, the ad
 * provider are created, each channel is wired to handleMethodCall with its ScreenType, and each
 * player is registered as a platform view sharing one LifecycleRegistry. Every call is routed to
 * the provider for its screen type, its arguments are decoded through PlayerOptionsParser, and
 * replies go to the caller and to the sinks in that provider's EventSinkHolder. currentPlayerType
 * records which player last took over playback, so a switch releases one player and restores the
 * other. Detach tears down both channels and clears the ad provider and the event callback.
 */
package app.di;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import player.config.PlayerConfiguration;
import app.player.debug.LifecycleRegistry;
import app.player.debug.PlayerOptionsParser;
import app.horizon.player.state.EventSinkHolder;
import player.track.filter.TrackKey;
import player.view.PlayerViewFactory;
import channel.bridge.ChannelConfig;
import app.device.DeviceTypeKt;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/** PlayerPlugin */
public final class PlayerPlugin implements FlutterPlugin {

    /**
     * Screen type that last took playback through play; it starts as MAIN and is the player
     * released when the other type starts playing.
     */
    public ScreenType currentPlayerType = ScreenType.MAIN;
    /**
     * Passed to both view factories, so main and ad views report to the same registry.
     */
    public final LifecycleRegistry eventRegistry = new LifecycleRegistry();

    /**
     * Set in onAttachedToEngine; every parse helper below dereferences it, so they need attach to
     * have run first.
     */
    public PlayerOptionsParser argumentsParser;
    public PlayerChannelPlugin mainPlayerProvider;
    /**
     * Null before the first attach and after detach; getProviderFor then returns null for
     * ADVERTISEMENT and handleMethodCall returns without calling result.
     */
    public PlayerChannelPlugin adPlayerProvider;
    /**
     * Optional listener given the main player's underlying instance after each main load; cleared
     * on detach.
     */
    public Function1<Object, Unit> eventCallback;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        mainPlayerProvider = new PlayerChannelPlugin(ScreenType.MAIN);
        // The lambda tags every call on this channel as MAIN so handleMethodCall picks the main
        // provider.
        mainPlayerProvider.attach(binding, (call, result) -> handleMethodCall(call, result, ScreenType.MAIN));

        Context context = binding.getApplicationContext();
        // The parser is configured by whether the device is a TV.
        boolean isTvDevice = DeviceTypeKt.isTv(context);
        argumentsParser = new PlayerOptionsParser(isTvDevice);
        // Views of this type are built around the main provider's player.
        binding.getPlatformViewRegistry().registerViewFactory(
                "AndroidPlayer",
                new PlayerViewFactory(mainPlayerProvider.getPlayer(), eventRegistry)
        );
        // The ad provider is built on attach whenever none exists; detach drops it so a later
        // attach builds and registers a new one.
        if (adPlayerProvider == null) {
            PlayerChannelPlugin adProvider = new PlayerChannelPlugin(ScreenType.ADVERTISEMENT);
            // Calls on the ad channel are tagged ADVERTISEMENT, routing them to this provider.
            adProvider.attach(binding, (call, result) -> handleMethodCall(call, result, ScreenType.ADVERTISEMENT));
            binding.getPlatformViewRegistry().registerViewFactory(
                    "AndroidAdPlayer",
                    new PlayerViewFactory(adProvider.getPlayer(), eventRegistry)
            );
            // Stored only after its channel and view factory are set up.
            adPlayerProvider = adProvider;
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Attach always sets mainPlayerProvider, so it is dereferenced here without a null check.
        mainPlayerProvider.detach(binding);
        PlayerChannelPlugin adProvider = adPlayerProvider;
        if (adProvider != null) {
            adProvider.detach(binding);
        }
        // Dropping the ad provider lets the next attach build and register a new one.
        adPlayerProvider = null;
        eventCallback = null;
    }

    /**
     * Dispatches one channel call for a screen type: it looks up the provider, runs the matching
     * player action, answers result once, and falls through to notImplemented for a null or
     * unknown method name.
     */
    public final void handleMethodCall(
            MethodCall call,
            MethodChannel.Result result,
            ScreenType screenType
    ) {
        // Only the ad provider can be null here, before attach or after detach.
        PlayerChannelPlugin playerChannel = getProviderFor(screenType);
        if (playerChannel == null) {
            return;
        }
        HorizonPlayer player = playerChannel.getPlayer();
        EventSinkHolder according = playerChannel.getStateHolder();
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "getPlatformVersion":
                    result.success("Android " + Build.VERSION.RELEASE);
                    return;
                case "getPlayerVersion":
                    result.success("2.14.1");
                    return;
                case "setConfiguration":
                    player.setupConfiguration(parseSource(call.arguments), parseFlag(call.arguments));
                    result.success(null);
                    return;
                case "load":
                    // The last argument is true for the main player and false for the ad player;
                    // only a main load notifies eventCallback, and only after the caller has
                    // already been answered.
                    player.load(
                            parseNamespace(call.arguments),
                            parseLong(call.arguments),
                            parseEntity(call.arguments),
                            screenType != ScreenType.ADVERTISEMENT
                    );
                    result.success(Boolean.TRUE);
                    if (screenType == ScreenType.MAIN) {
                        Function1<Object, Unit> callback = eventCallback;
                        if (callback != null) {
                            callback.invoke(player.getPlayerInstance());
                        }
                    }
                    return;
                case "pause":
                    player.pausePlayback();
                    result.success(null);
                    return;
                case "play": {
                    // A play on a different screen type releases the previously active player,
                    // restores this one and makes it current; a repeated play on the same type
                    // skips that. Example: current MAIN, play on ADVERTISEMENT releases main,
                    // restores ad, then sets ADVERTISEMENT.
                    ScreenType previousType = currentPlayerType;
                    if (screenType != previousType) {
                        PlayerChannelPlugin previousChannel = getProviderFor(previousType);
                        if (previousChannel != null) {
                            HorizonPlayer previousPlayer = previousChannel.getPlayer();
                            if (previousPlayer != null) {
                                previousPlayer.releasePlayerForRestore();
                            }
                        }
                        playerChannel.getPlayer().restorePlaybackOnMainThread();
                        currentPlayerType = screenType;
                    }
                    player.finishPlayback();
                    result.success(null);
                    return;
                }
                case "stop":
                    player.bandwidthMeter();
                    result.success(null);
                    return;
                case "setPosition": {
                    // If a listener is attached, the loading sink gets true before the seek
                    // starts.
                    EventChannel.EventSink loadingSink = according.getLoadingSink();
                    if (loadingSink != null) {
                        loadingSink.success(Boolean.TRUE);
                    }
                    player.seekTo(parsePosition(call.arguments));
                    result.success(null);
                    return;
                }
                case "setVolume": {
                    // A volume that does not parse is ignored but the call still succeeds; a
                    // parsed one is applied and echoed to the metadata sink.
                    Double volume = parseVolume(call.arguments);
                    if (volume != null) {
                        double value = volume;
                        player.setVolume(value);
                        EventChannel.EventSink metadataSink = according.getMetadataSink();
                        if (metadataSink != null) {
                            metadataSink.success(value);
                        }
                    }
                    result.success(null);
                    return;
                }
                case "userAgent": {
                    Object arguments = call.arguments;
                    // A non-String argument, including null, sets the channel prefix to an empty
                    // string.
                    String userAgent = arguments instanceof String ? (String) arguments : null;
                    ChannelConfig.INSTANCE.setChannelPrefix(userAgent != null ? userAgent : "");
                    result.success(null);
                    return;
                }
                case "requestPictureInPictureMode": {
                    // Starting picture-in-picture broadcasts an intent through the player's
                    // context, then reports status on the size and bandwidth sinks when they are
                    // attached.
                    player.getContext().sendBroadcast(new Intent("com.melvato.horizonx.pip.start"));
                    EventChannel.EventSink sizeSink = according.getSizeSink();
                    if (sizeSink != null) {
                        sizeSink.success("Active");
                    }
                    EventChannel.EventSink bandwidthSink = according.getBandwidthSink();
                    if (bandwidthSink != null) {
                        bandwidthSink.success("Started");
                    }
                    result.success(Boolean.TRUE);
                    return;
                }
                case "exitPictureInPicture": {
                    // The close broadcast is sent only while playing; otherwise an empty string
                    // goes to the bandwidth sink instead.
                    if (player.isPlaying()) {
                        player.getContext().sendBroadcast(new Intent("com.melvato.horizonx.pip.close"));
                    } else {
                        EventChannel.EventSink bandwidthSink = according.getBandwidthSink();
                        if (bandwidthSink != null) {
                            bandwidthSink.success("");
                        }
                    }
                    result.success(Boolean.TRUE);
                    return;
                }
                case "cleanPersistentLicenses":
                    player.clearDrmCallback();
                    result.success(null);
                    return;
                case "selectAudioTrack": {
                    // A track that does not parse is skipped, and the caller is still told it
                    // succeeded.
                    TrackKey track = parseTrack(call.arguments);
                    if (track != null) {
                        player.selectAudioTrack(track);
                    }
                    result.success(null);
                    return;
                }
                case "selectTextTrack": {
                    // Same handling as audio: an unparsed track is skipped and success is still
                    // reported.
                    TrackKey track = parseTrack(call.arguments);
                    if (track != null) {
                        player.selectTextTrack(track);
                    }
                    result.success(null);
                    return;
                }
                default:
                    break;
            }
        }
        // Reached for a null method name or any name not matched above.
        result.notImplemented();
    }

    /**
     * Maps a screen type to its provider; the ad entry may be null, and the default branch covers
     * enum values with no case.
     */
    public final PlayerChannelPlugin getProviderFor(ScreenType screenType) {
        PlayerChannelPlugin provider;
        switch (screenType) {
            case MAIN:
                provider = mainPlayerProvider;
                break;
            case ADVERTISEMENT:
                provider = adPlayerProvider;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return provider;
    }

    /**
     * Returns a View from the main player, so attach must have run.
     */
    public final View getPlayerView() {
        return mainPlayerProvider.getPlayer().drmSessionState();
    }

    /**
     * These helpers are thin delegates to argumentsParser, each mapping one call argument to a
     * typed value.
     */
    public final PlayerConfiguration parseSource(Object arguments) {
        return argumentsParser.parseConfiguration(arguments);
    }

    public final String parseEntity(Object arguments) {
        return argumentsParser.parseLicenseData(arguments);
    }

    public final String parseNamespace(Object arguments) {
        return argumentsParser.parseUrl(arguments);
    }

    /**
     * Returns the parser's nullable parsePosition result, used as the start position for load.
     */
    public final Long parseLong(Object arguments) {
        return argumentsParser.parsePosition(arguments);
    }

    /**
     * Primitive result of the parser's parseDuration, used as the seek target for setPosition.
     */
    public final long parsePosition(Object arguments) {
        return argumentsParser.parseDuration(arguments);
    }

    public final boolean parseFlag(Object arguments) {
        return argumentsParser.parseApplyKey(arguments);
    }

    public final TrackKey parseTrack(Object arguments) {
        return argumentsParser.parseMediaTrack(arguments);
    }

    public final Double parseVolume(Object arguments) {
        return argumentsParser.toDouble(arguments);
    }

    /**
     * Returns the main provider's position listener, followed by the ad provider's listener only
     * when an ad provider exists and its listener is non-null.
     */
    public final List<Function1<Double, Unit>> getVolumeCallbacks() {
        PlayerChannelPlugin adProvider = adPlayerProvider;
        if (adProvider != null) {
            Function1<Double, Unit> adListener = adProvider.getPositionListener();
            if (adListener != null) {
                return CollectionsKt.listOf(mainPlayerProvider.getPositionListener(), adListener);
            }
        }
        return CollectionsKt.listOf(mainPlayerProvider.getPositionListener());
    }

    public final void setEventCallback(Function1<Object, Unit> eventCallback) {
        this.eventCallback = eventCallback;
    }
}
