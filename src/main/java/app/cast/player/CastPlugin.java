/*
 * Connects the Cast session machinery to Flutter event sinks supplied by the ChannelRegistry. The
 * constructor resolves ActionSpec from the Koin root scope, registers four listener objects on the
 * inherited manager and on a RouteManager, and starts device discovery with the receiver app id.
 * Each listener forwards player, session, message or device events as sendEvent or success calls
 * on the matching sink. An event is dropped if its sink is null at that moment.
 */
package app.cast.player;

import android.content.Context;

import app.model.CastSessionState;
import app.model.ChromeCastDevice;
import app.model.PlayerState;
import cast.error.CastError;
import cast.media.ChromeCastMedia;
import cast.media.ChromeCastMediaTrack;
import cast.plugin.channel.BaseEventSink;
import cast.plugin.channel.ChannelRegistry;
import app.callback.StringCallback;
import app.json.GsonSupplier;
import channel.bridge.ActionSpec;

import java.util.ArrayList;
import java.util.List;

public final class CastPlugin extends CastManager implements org.koin.core.component.KoinComponent {
    public final ChannelRegistry streamProvider;
    /**
     * Holds a lazily resolved ActionSpec; the constructor forces it through getActionSpec().
     */
    public final kotlin.Lazy castContextLazy;
    public final PlayerListener playerListener = new PlayerListener();
    public final SessionStatusListener sessionStatusListener = new SessionStatusListener();
    public final CastMessageListener castMessageListener = new CastMessageListener();
    public final DeviceListener deviceListener = new DeviceListener();
    public final RouteManager castSession;

    public CastPlugin(ChannelRegistry streamProvider, Context context, GsonSupplier gson, StringCallback crashSender, PlaybackState config) {
        super(context, gson, crashSender, config);
        this.streamProvider = streamProvider;
        // The lazy must be assigned before getActionSpec() is used below, so it is built right
        // after super().
        org.koin.core.scope.Scope rootScope = getKoin().getScopeRegistry().getRootScope();
        this.castContextLazy = kotlin.LazyKt.lazy(new KoinLazyInit(rootScope, null, null));
        // Created before the listener and discovery calls that use it.
        this.castSession = new RouteManager(context);
        addPlayerListener(this.playerListener);
        addSessionListener(this.sessionStatusListener);
        addCommunicationListener(this.castMessageListener);
        this.castSession.addListener(this.deviceListener);
        // Discovery starts during construction, so the Koin definition for ActionSpec must already
        // be available; if it is missing, the constructor fails here.
        this.castSession.startDiscovery(getActionSpec().getCastReceiverAppId());
    }

    public final ActionSpec getActionSpec() {
        return (ActionSpec) this.castContextLazy.getValue();
    }

    @Override
    public void notifySessionListeners() {
        // The RouteManager is refreshed first, then the inherited handling runs unchanged.
        this.castSession.onRouteUpdate();
        super.notifySessionListeners();
    }

    @Override
    public void startSession(String namespace) {
        // Same ordering as notifySessionListeners: route refresh, then the inherited start with
        // the given namespace.
        this.castSession.onRouteUpdate();
        super.startSession(namespace);
    }

    @Override
    public org.koin.core.Koin getKoin() {
        return org.koin.core.component.KoinComponent.DefaultImpls.getKoin(this);
    }

    /**
     * Raw text messages are passed through unparsed to the sink from getTracksSink().
     */
    public final class CastMessageListener implements MessageListener {
        @Override
        public void onText(String castMessage) {
            io.flutter.plugin.common.EventChannel.EventSink tracksSink = CastPlugin.this.streamProvider.getTracksSink();
            if (tracksSink != null) {
                tracksSink.success(castMessage);
            }
        }
    }

    /**
     * The whole device list is sent on each update to the sink from getAudioTrackMapper().
     */
    public final class DeviceListener implements DeviceListListener {
        @Override
        public void onDevicesUpdated(List<ChromeCastDevice> devices) {
            BaseEventSink deviceMapper = CastPlugin.this.streamProvider.getAudioTrackMapper();
            if (deviceMapper != null) {
                deviceMapper.sendEvent(devices);
            }
        }
    }

    public final class PlayerListener implements SessionCallback {
        @Override
        public void onErrorOccurred(PlayerState playerState) {
            BaseEventSink playbackMapper = CastPlugin.this.streamProvider.getPlaybackStateMapper();
            if (playbackMapper != null) {
                playbackMapper.sendEvent(playerState);
            }
        }

        @Override
        public void onMediaStatusChanged(ChromeCastMedia chromeCastMedia) {
            BaseEventSink mediaInfoSink;
            BaseEventSink audioTracksSink;
            BaseEventSink textTracksSink;
            // Tracks with a null type or a type other than AUDIO or TEXT are dropped; for example,
            // tracks typed AUDIO, TEXT and VIDEO give an audio list and a text list of one track
            // each. An empty track list still sends two empty lists, and a null one sends neither.
            if (chromeCastMedia != null) {
                List<ChromeCastMediaTrack> mediaTracks = chromeCastMedia.getMediaTracks();
                List<ChromeCastMediaTrack> textTracks = null;
                List<ChromeCastMediaTrack> audioTracks = null;
                if (mediaTracks != null) {
                    audioTracks = new ArrayList<>();
                    for (ChromeCastMediaTrack track : mediaTracks) {
                        ChromeCastMediaTrack.TrackType trackType = track.getTrackType();
                        if (trackType != null && trackType.equals(ChromeCastMediaTrack.TrackType.AUDIO)) {
                            audioTracks.add(track);
                        }
                    }
                }
                if (mediaTracks != null) {
                    textTracks = new ArrayList<>();
                    for (ChromeCastMediaTrack track : mediaTracks) {
                        ChromeCastMediaTrack.TrackType trackType = track.getTrackType();
                        if (trackType != null && trackType.equals(ChromeCastMediaTrack.TrackType.TEXT)) {
                            textTracks.add(track);
                        }
                    }
                }
                if (!(audioTracks == null || (audioTracksSink = CastPlugin.this.streamProvider.getTrackMapper()) == null)) {
                    audioTracksSink.sendEvent(audioTracks);
                }
                if (!(textTracks == null || (textTracksSink = CastPlugin.this.streamProvider.getTextTrackMapper()) == null)) {
                    textTracksSink.sendEvent(textTracks);
                }
            }
            // Sent even when chromeCastMedia is null, in which case only this sink fires.
            mediaInfoSink = CastPlugin.this.streamProvider.getMediaInfoMapper();
            if (mediaInfoSink != null) {
                mediaInfoSink.sendEvent(chromeCastMedia);
            }
        }

        @Override
        public void onSessionEnded() {
            // Sends the current value of getVolume() on the volume mapper.
            BaseEventSink volumeSink = CastPlugin.this.streamProvider.getVolumeMapper();
            if (volumeSink != null) {
                volumeSink.sendEvent(CastPlugin.this.getVolume());
            }
        }

        @Override
        public void onProgress(long progress, long duration) {
            // Integer division by 1000 truncates, so 12999 becomes 12 and is sent as 12.0;
            // duration is not forwarded.
            long seconds = progress / 1000;
            io.flutter.plugin.common.EventChannel.EventSink playbackStateSink = CastPlugin.this.streamProvider.getPlaybackStateSink();
            if (playbackStateSink != null) {
                playbackStateSink.success((double) seconds);
            }
        }

        @Override
        public void onTracksChanged(List<ChromeCastMediaTrack> list) {
            BaseEventSink audioTracksSink;
            BaseEventSink textTracksSink;
            List<ChromeCastMediaTrack> textTracks = null;
            // Same split as onMediaStatusChanged: a null list sends nothing, and an empty one
            // sends two empty lists.
            List<ChromeCastMediaTrack> audioTracks = list == null ? null : new ArrayList<>();
            if (list != null) {
                for (ChromeCastMediaTrack track : list) {
                    ChromeCastMediaTrack.TrackType trackType = track.getTrackType();
                    if (trackType != null && trackType.equals(ChromeCastMediaTrack.TrackType.AUDIO)) {
                        audioTracks.add(track);
                    }
                }
            }
            if (list != null) {
                textTracks = new ArrayList<>();
            }
            if (list != null) {
                for (ChromeCastMediaTrack track : list) {
                    ChromeCastMediaTrack.TrackType trackType = track.getTrackType();
                    if (trackType != null && trackType.equals(ChromeCastMediaTrack.TrackType.TEXT)) {
                        textTracks.add(track);
                    }
                }
            }
            if (!(audioTracks == null || (audioTracksSink = CastPlugin.this.streamProvider.getTrackMapper()) == null)) {
                audioTracksSink.sendEvent(audioTracks);
            }
            if (textTracks != null && (textTracksSink = CastPlugin.this.streamProvider.getTextTrackMapper()) != null) {
                textTracksSink.sendEvent(textTracks);
            }
        }
    }

    public final class SessionStatusListener implements CastEventListener {
        @Override
        public void onMessageEvent(CastError.CastDomainError error) {
            BaseEventSink connectionStateSink = CastPlugin.this.streamProvider.getConnectionStateSink();
            if (connectionStateSink != null) {
                connectionStateSink.sendEvent(CastSessionState.ENDED);
            }
        }

        @Override
        public void onStatusEvent(CastSessionState status) {
            // Volume is sent before the session state on every status event.
            BaseEventSink volumeSink = CastPlugin.this.streamProvider.getVolumeMapper();
            if (volumeSink != null) {
                volumeSink.sendEvent(CastPlugin.this.getVolume());
            }
            BaseEventSink connectionStateSink = CastPlugin.this.streamProvider.getConnectionStateSink();
            if (connectionStateSink != null) {
                connectionStateSink.sendEvent(status);
            }
        }
    }
}
