/*
 * Bridges a native HorizonPlayer to Flutter. attach creates a MethodChannel named by the screen
 * type's prefix, builds the player around it and then registers a set of event channels. Each
 * channel's sink is stored in one shared EventSinkHolder, so the player, the position listener and
 * the picture-in-picture receiver can all push events to Dart. For the main player, three pip
 * broadcast actions are turned into strings on the pip_state and pip_closed_state streams. player
 * and channel are only set in attach, so attach must run before any stream listener fires and
 * before detach, which removes the headset and pip receivers and the method handler.
 */
package app.di;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import app.horizon.player.listener.PlaybackPositionListener;
import app.horizon.player.state.EventSinkHolder;
import app.horizon.player.state.PlaybackEventMapper;
import app.horizon.player.state.PositionTicker;
import channel.bridge.EventChannelHandler;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;

/**
 * One instance drives one player screen; as a KoinComponent it can reach Koin through getKoin.
 */
public final class PlayerChannelPlugin implements KoinComponent {
    /**
     * Chooses the channel prefix and whether the pip broadcast receiver is registered; only MAIN
     * gets the receiver.
     */
    public final ScreenType playerType;
    /**
     * Shared by the player, the position listener and every stream handler below. Each stream
     * keeps its current sink in its own slot here, and a null slot means no Dart listener, which
     * is why every send checks for null first.
     */
    public final EventSinkHolder stateHolder;
    /**
     * Base name for the method channel and every event channel, so the main and ad players get
     * separate names, e.g. "horizon_player/position" and "horizon_ad_player/position".
     */
    public final String channelPrefix;
    public final PlaybackPositionListener positionListener;
    /**
     * Null until attach runs; registerChannels and the listen callbacks that read it depend on
     * that order.
     */
    public HorizonPlayer player;
    /**
     * Assigned in attach; detach removes its handler but keeps the field.
     */
    public MethodChannel channel;
    /**
     * Built once per instance, so the object attach registers is the same one detach unregisters.
     */
    public final BroadcastReceiver pipReceiver;

    public PlayerChannelPlugin(final ScreenType playerType) {
        this.playerType = playerType;
        this.stateHolder = new EventSinkHolder();
        // A switch expression over the enum with no default, so a new ScreenType value stops this
        // compiling until it is given a prefix.
        this.channelPrefix = switch (playerType) {
            case MAIN -> "horizon_player";
            case ADVERTISEMENT -> "horizon_ad_player";
        };
        // Gets the same holder as the stream handlers and is later handed to the player and
        // exposed through getPositionListener.
        this.positionListener = new PlaybackPositionListener(stateHolder);
        // Forwards picture-in-picture actions to the pip event channels.
        this.pipReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(
                    final Context context,
                    final Intent intent
            ) {
                // A null intent or a null action is ignored rather than thrown on.
                final String action = intent != null ? intent.getAction() : null;
                if (action == null) {
                    return;
                }
                // sizeSink backs the pip_state stream and bandwidthSink the pip_closed_state
                // stream, so each action yields a pip state plus a reason string.
                switch (action) {
                    // Close: pip_state gets "Inactive", but only on API 26 or later because it
                    // goes through sendPipState, and pip_closed_state gets "Closed".
                    case "com.melvato.horizonx.pip.close" -> {
                        sendPipState("Inactive");
                        final EventSink bandwidthSink = stateHolder.getBandwidthSink();
                        if (bandwidthSink != null) {
                            bandwidthSink.success("Closed");
                        }
                    }
                    // Restore writes "Inactive" to pip_state directly, without sendPipState's
                    // version check, then reports "Restored".
                    case "com.melvato.horizonx.pip.restore" -> {
                        final EventSink sizeSink = stateHolder.getSizeSink();
                        if (sizeSink != null) {
                            sizeSink.success("Inactive");
                        }
                        final EventSink bandwidthSink = stateHolder.getBandwidthSink();
                        if (bandwidthSink != null) {
                            bandwidthSink.success("Restored");
                        }
                    }
                    // Same as close except that the reason is "Stopped", so Dart receives a
                    // different string than for a plain close.
                    case "com.melvato.horizonx.pip.close_and_stop" -> {
                        sendPipState("Inactive");
                        final EventSink bandwidthSink = stateHolder.getBandwidthSink();
                        if (bandwidthSink != null) {
                            bandwidthSink.success("Stopped");
                        }
                    }
                    // The filter built in attach only admits the three actions above; anything
                    // else falls through silently.
                    default -> {
                    }
                }
            }
        };
    }

    /**
     * Null before attach has run.
     */
    public HorizonPlayer getPlayer() {
        return player;
    }

    public EventSinkHolder getStateHolder() {
        return stateHolder;
    }

    /**
     * Returned as a plain Function1 taking a Double; it is the same instance that attach passes to
     * the player.
     */
    public Function1<Double, Unit> getPositionListener() {
        return positionListener;
    }

    /**
     * Each stream gets a handler built from three callbacks: one stores the new sink in a
     * stateHolder slot, one sets that slot to null, and one reads it back. The slot names differ
     * from the stream names, so follow the mapping given per stream. player must already be set,
     * because the position stream captures it here and the duration, state and volume listeners
     * read it.
     */
    public void registerChannels(final FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // "/ads" keeps its sink in the playing slot.
        new EventChannel(
            flutterPluginBinding.getBinaryMessenger(),
            channelPrefix + "/ads"
        ).setStreamHandler(
            new EventChannelHandler(
                new Function1<EventSink, Unit>() {
                    @Override
                    public Unit invoke(EventSink events) {
                        stateHolder.setPlayingSink(events);
                        return Unit.INSTANCE;
                    }
                },
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        stateHolder.setPlayingSink(null);
                        return Unit.INSTANCE;
                    }
                },
                new Function0<EventSink>() {
                    @Override
                    public EventSink invoke() {
                        return stateHolder.getPlayingSink();
                    }
                }
            )
        );
        // "/scteSegments" keeps its sink in the buffering slot.
        new EventChannel(
            flutterPluginBinding.getBinaryMessenger(),
            channelPrefix + "/scteSegments"
        ).setStreamHandler(
            new EventChannelHandler(
                new Function1<EventSink, Unit>() {
                    @Override
                    public Unit invoke(EventSink events) {
                        stateHolder.setBufferingSink(events);
                        return Unit.INSTANCE;
                    }
                },
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        stateHolder.setBufferingSink(null);
                        return Unit.INSTANCE;
                    }
                },
                new Function0<EventSink>() {
                    @Override
                    public EventSink invoke() {
                        return stateHolder.getBufferingSink();
                    }
                }
            )
        );
        // "/audioTracks" keeps its sink in the ended slot.
        new EventChannel(
            flutterPluginBinding.getBinaryMessenger(),
            channelPrefix + "/audioTracks"
        ).setStreamHandler(
            new EventChannelHandler(
                new Function1<EventSink, Unit>() {
                    @Override
                    public Unit invoke(EventSink events) {
                        stateHolder.setEndedSink(events);
                        return Unit.INSTANCE;
                    }
                },
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        stateHolder.setEndedSink(null);
                        return Unit.INSTANCE;
                    }
                },
                new Function0<EventSink>() {
                    @Override
                    public EventSink invoke() {
                        return stateHolder.getEndedSink();
                    }
                }
            )
        );
        // "/bitrate" keeps its sink in the seek slot.
        new EventChannel(
            flutterPluginBinding.getBinaryMessenger(),
            channelPrefix + "/bitrate"
        ).setStreamHandler(
            new EventChannelHandler(
                new Function1<EventSink, Unit>() {
                    @Override
                    public Unit invoke(EventSink events) {
                        stateHolder.setSeekSink(events);
                        return Unit.INSTANCE;
                    }
                },
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        stateHolder.setSeekSink(null);
                        return Unit.INSTANCE;
                    }
                },
                new Function0<EventSink>() {
                    @Override
                    public EventSink invoke() {
                        return stateHolder.getSeekSink();
                    }
                }
            )
        );
        // "/duration" keeps its sink in the error slot and, when a listener arrives, sends it the
        // player's current volume once.
        new EventChannel(
            flutterPluginBinding.getBinaryMessenger(),
            channelPrefix + "/duration"
        ).setStreamHandler(
            new EventChannelHandler(
                new Function1<EventSink, Unit>() {
                    @Override
                    public Unit invoke(EventSink events) {
                        stateHolder.setErrorSink(events);
                        Double v = (Double) player.getCurrentVolume();
                        // A volume of zero or less becomes null and nothing is sent. For example,
                        // 0.0 sends nothing, while 0.75 sends 0.75 to the new listener only.
                        v = v > 0 ? v : null;
                        if (v != null) {
                            double volume = (double) v;
                            if (events != null) {
                                events.success(volume);
                            }
                        }
                        return Unit.INSTANCE;
                    }
                },
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        stateHolder.setErrorSink(null);
                        return Unit.INSTANCE;
                    }
                },
                new Function0<EventSink>() {
                    @Override
                    public EventSink invoke() {
                        return stateHolder.getErrorSink();
                    }
                }
            )
        );
        // "/error" wraps the new sink in a PlaybackEventMapper and stores that mapper instead of
        // the raw sink; the getter returns the mapper, and cancelling sets the mapper slot to
        // null.
        new EventChannel(
            flutterPluginBinding.getBinaryMessenger(),
            channelPrefix + "/error"
        ).setStreamHandler(
            new EventChannelHandler(
                new Function1<EventSink, Unit>() {
                    @Override
                    public Unit invoke(EventSink events) {
                        stateHolder.setEventMapper(new PlaybackEventMapper(events));
                        return Unit.INSTANCE;
                    }
                },
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        stateHolder.setEventMapper(null);
                        return Unit.INSTANCE;
                    }
                },
                new Function0<PlaybackEventMapper>() {
                    @Override
                    public PlaybackEventMapper invoke() {
                        return stateHolder.getEventMapper();
                    }
                }
            )
        );
        // "/isSeeking" keeps its sink in the loading slot.
        new EventChannel(
            flutterPluginBinding.getBinaryMessenger(),
            channelPrefix + "/isSeeking"
        ).setStreamHandler(
            new EventChannelHandler(
                new Function1<EventSink, Unit>() {
                    @Override
                    public Unit invoke(EventSink events) {
                        stateHolder.setLoadingSink(events);
                        return Unit.INSTANCE;
                    }
                },
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        stateHolder.setLoadingSink(null);
                        return Unit.INSTANCE;
                    }
                },
                new Function0<EventSink>() {
                    @Override
                    public EventSink invoke() {
                        return stateHolder.getLoadingSink();
                    }
                }
            )
        );
        // "/state" keeps its sink in the ready slot and sends the current track name to a new
        // listener.
        new EventChannel(
            flutterPluginBinding.getBinaryMessenger(),
            channelPrefix + "/state"
        ).setStreamHandler(
            new EventChannelHandler(
                new Function1<EventSink, Unit>() {
                    @Override
                    public Unit invoke(EventSink events) {
                        stateHolder.setReadySink(events);
                        String s = player.getCurrentTrackName();
                        // An empty name becomes null and is not sent. For example, "" sends
                        // nothing, while "Track 1" sends "Track 1".
                        s = s.length() > 0 ? s : null;
                        if (s != null && events != null) {
                            events.success(s);
                        }
                        return Unit.INSTANCE;
                    }
                },
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        stateHolder.setReadySink(null);
                        return Unit.INSTANCE;
                    }
                },
                new Function0<EventSink>() {
                    @Override
                    public EventSink invoke() {
                        return stateHolder.getReadySink();
                    }
                }
            )
        );
        // "/position" uses PositionTicker instead of EventChannelHandler and keeps its sink in the
        // tracks slot. The ticker is given the player object that exists at this moment; each
        // later attach builds a new player and calls registerChannels again, which creates a new
        // ticker.
        new EventChannel(
            flutterPluginBinding.getBinaryMessenger(),
            channelPrefix + "/position"
        ).setStreamHandler(
            new PositionTicker(
                player,
                new Function1<EventSink, Unit>() {
                    @Override
                    public Unit invoke(EventSink events) {
                        stateHolder.setTracksSink(events);
                        return Unit.INSTANCE;
                    }
                },
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        stateHolder.setTracksSink(null);
                        return Unit.INSTANCE;
                    }
                },
                new Function0<EventSink>() {
                    @Override
                    public EventSink invoke() {
                        return stateHolder.getTracksSink();
                    }
                }
            )
        );
        // "/textTracks" keeps its sink in the cues slot.
        new EventChannel(
            flutterPluginBinding.getBinaryMessenger(),
            channelPrefix + "/textTracks"
        ).setStreamHandler(
            new EventChannelHandler(
                new Function1<EventSink, Unit>() {
                    @Override
                    public Unit invoke(EventSink events) {
                        stateHolder.setCuesSink(events);
                        return Unit.INSTANCE;
                    }
                },
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        stateHolder.setCuesSink(null);
                        return Unit.INSTANCE;
                    }
                },
                new Function0<EventSink>() {
                    @Override
                    public EventSink invoke() {
                        return stateHolder.getCuesSink();
                    }
                }
            )
        );
        // "/volume" keeps its sink in the metadata slot and sends player.getVolume() once on
        // listen, with no positive-value filter as on the duration stream.
        new EventChannel(
            flutterPluginBinding.getBinaryMessenger(),
            channelPrefix + "/volume"
        ).setStreamHandler(
            new EventChannelHandler(
                new Function1<EventSink, Unit>() {
                    @Override
                    public Unit invoke(EventSink events) {
                        stateHolder.setMetadataSink(events);
                        if (events != null) {
                            events.success(player.getVolume());
                        }
                        return Unit.INSTANCE;
                    }
                },
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        stateHolder.setMetadataSink(null);
                        return Unit.INSTANCE;
                    }
                },
                new Function0<EventSink>() {
                    @Override
                    public EventSink invoke() {
                        return stateHolder.getMetadataSink();
                    }
                }
            )
        );
        // "/pip_state" keeps its sink in the size slot, which pipReceiver and sendPipState write
        // to.
        new EventChannel(
                flutterPluginBinding.getBinaryMessenger(),
                channelPrefix + "/pip_state"
        ).setStreamHandler(
                new EventChannelHandler(
                        new Function1<EventSink, Unit>() {
                            @Override
                            public Unit invoke(EventSink events) {
                                stateHolder.setSizeSink(events);
                                return Unit.INSTANCE;
                            }
                        },
                        new Function0<Unit>() {
                            @Override
                            public Unit invoke() {
                                stateHolder.setSizeSink(null);
                                return Unit.INSTANCE;
                            }
                        },
                        new Function0<EventSink>() {
                            @Override
                            public EventSink invoke() {
                                return stateHolder.getSizeSink();
                            }
                        }
                )
        );
        // "/pip_closed_state" keeps its sink in the bandwidth slot, which receives "Closed",
        // "Restored" or "Stopped" from pipReceiver.
        new EventChannel(
                flutterPluginBinding.getBinaryMessenger(),
                channelPrefix + "/pip_closed_state"
        ).setStreamHandler(
                new EventChannelHandler(
                        new Function1<EventSink, Unit>() {
                            @Override
                            public Unit invoke(EventSink events) {
                                stateHolder.setBandwidthSink(events);
                                return Unit.INSTANCE;
                            }
                        },
                        new Function0<Unit>() {
                            @Override
                            public Unit invoke() {
                                stateHolder.setBandwidthSink(null);
                                return Unit.INSTANCE;
                            }
                        },
                        new Function0<EventSink>() {
                            @Override
                            public EventSink invoke() {
                                return stateHolder.getBandwidthSink();
                            }
                        }
                )
        );
        // "/player_info" keeps its sink in the volume slot.
        new EventChannel(
                flutterPluginBinding.getBinaryMessenger(),
                channelPrefix + "/player_info"
        ).setStreamHandler(
                new EventChannelHandler(
                        new Function1<EventSink, Unit>() {
                            @Override
                            public Unit invoke(EventSink events) {
                                stateHolder.setVolumeSink(events);
                                return Unit.INSTANCE;
                            }
                        },
                        new Function0<Unit>() {
                            @Override
                            public Unit invoke() {
                                stateHolder.setVolumeSink(null);
                                return Unit.INSTANCE;
                            }
                        },
                        new Function0<EventSink>() {
                            @Override
                            public EventSink invoke() {
                                return stateHolder.getVolumeSink();
                            }
                        }
                )
        );
    }

    /**
     * The order of steps matters: the method channel must exist before the player, which takes it
     * in its constructor, and the player must exist before registerChannels, whose handlers
     * capture or read it.
     */
    public void attach(
        final FlutterPlugin.FlutterPluginBinding flutterPluginBinding,
        final MethodChannel.MethodCallHandler handler
    ) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), channelPrefix);
        channel.setMethodCallHandler(handler);
        // The application context is used both to build the player and to register the receiver,
        // and detach unregisters from the application context as well.
        final Context context = flutterPluginBinding.getApplicationContext();
        player = new HorizonPlayer(context, channel, positionListener, stateHolder, playerType);
        registerChannels(flutterPluginBinding);
        // Paired with unregisterHeadsetReceiver in detach.
        player.registerHeadsetReceiver();
        // Only the main player listens for pip actions, so the ad player never gets pip states
        // from broadcasts.
        if (playerType == ScreenType.MAIN) {
            IntentFilter filter = new IntentFilter("com.melvato.horizonx.pip.close");
            filter.addAction("com.melvato.horizonx.pip.restore");
            filter.addAction("com.melvato.horizonx.pip.close_and_stop");
            // From API 33 on, the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
            // from other apps do not reach pipReceiver; older versions use the overload without
            // flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(
                        pipReceiver,
                        filter,
                        Context.RECEIVER_NOT_EXPORTED
                );
            } else {
                context.registerReceiver(
                        pipReceiver,
                        filter
                );
            }
        }
    }

    /**
     * Undoes attach and needs attach to have run, because player and channel are dereferenced
     * here. The event channels' stream handlers are left in place.
     */
    public void detach(final FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        player.unregisterHeadsetReceiver();
        channel.setMethodCallHandler(null);
        // Mirrors the MAIN-only registration in attach; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        if (playerType == ScreenType.MAIN) {
            flutterPluginBinding.getApplicationContext().unregisterReceiver(pipReceiver);
        }
    }

    /**
     * Sends a pip state string to the pip_state stream if Dart is listening; below API 26, nothing
     * is sent.
     */
    public void sendPipState(final String state) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final EventSink sizeSink = stateHolder.getSizeSink();
            if (sizeSink != null) {
                sizeSink.success(state);
            }
        }
    }

    /**
     * Java classes do not inherit a Kotlin interface's default body, so the call is routed through
     * KoinComponent.DefaultImpls.
     */
    @Override
    public Koin getKoin() {
        return KoinComponent.DefaultImpls.getKoin(this);
    }
}
