/*
 * Sends the player's debug text to the volume sink, driven by an observable flag. Each flag change
 * cancels the current timer. Turning the flag on starts a new java.util.Timer that fires at once
 * and then every 1000 ms. Every send, whether from the timer or a state change, goes through
 * runOnMainThread before buildDebugText is read. State changes check the flag's current value,
 * whether or not a timer is running.
 */
package app.horizon.player.listener;

import com.google.android.exoplayer2.ExoPlaybackException;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import app.horizon.player.state.EventSinkHolder;
import app.player.debug.ObservableValue;
import app.player.debug.PlayerDebugInfo;

/**
 * While the observed flag is true, the debug text goes to the volume sink once per second and once
 * more on each onPlayerStateChanged callback. Every other callback is passed to the listener defaults unchanged.
 */
public final class PlayerInfoReporter implements Player.EventListener {
    /**
     * Supplies the volume sink and the main-thread runner used for every send.
     */
    public final EventSinkHolder streamProvider;
    /**
     * buildDebugText is called only inside runOnMainThread here.
     */
    public final PlayerDebugInfo horizonPlayerInfoProvider;
    /**
     * Its listener drives the timer, and its current value is read on each state change.
     */
    public final ObservableValue<Boolean> isPlayerInfoShouldBeProvider;
    /**
     * The running timer, or null when reporting is off. It is cancelled and replaced on every flag
     * change.
     */
    public Timer timer;

    public PlayerInfoReporter(EventSinkHolder streamProvider, PlayerDebugInfo horizonPlayerInfoProvider, ObservableValue<Boolean> isPlayerInfoShouldBeProvider) {
        Intrinsics.checkNotNullParameter(streamProvider, "streamProvider");
        Intrinsics.checkNotNullParameter(horizonPlayerInfoProvider, "horizonPlayerInfoProvider");
        Intrinsics.checkNotNullParameter(isPlayerInfoShouldBeProvider, "isPlayerInfoShouldBeProvider");
        this.streamProvider = streamProvider;
        this.horizonPlayerInfoProvider = horizonPlayerInfoProvider;
        this.isPlayerInfoShouldBeProvider = isPlayerInfoShouldBeProvider;
        isPlayerInfoShouldBeProvider.setListener(new Function1() {

            public final void handleValue(boolean shouldProvide) {
                // Cancels first, whatever the new value, so turning the flag off stops the sends
                // and turning it on twice does not stack timers.
                Timer timer = PlayerInfoReporter.this.timer;
                if (timer != null) {
                    timer.cancel();
                }
                PlayerInfoReporter.this.timer = null;
                if (shouldProvide) {

                    // The task runs on the timer's own background thread, so it only posts the
                    // send through runOnMainThread instead of touching the sink there.
                    TimerTask timerTask = new TimerTask() {

                        public void run() {
                            streamProvider.runOnMainThread(new kotlin.jvm.functions.Function0() {
                                public final void sendPlayerInfo() {
                                    io.flutter.plugin.common.EventChannel.EventSink sink = streamProvider.getVolumeSink();
                                    if (sink != null) {
                                        // A missing sink skips this tick only; the timer keeps
                                        // running.
                                        sink.success(horizonPlayerInfoProvider.buildDebugText());
                                    }
                                }

                                @Override
                                public Object invoke() {
                                    sendPlayerInfo();
                                    return Unit.INSTANCE;
                                }
                            });
                        }
                    };

                    // A cancelled Timer cannot schedule again, so each activation needs a new one.
                    // A delay of 0 sends the first text right away.
                    final Timer timer2 = new Timer();
                    // With fixed-rate scheduling, a delayed tick is followed by catch-up runs back
                    // to back.
                    timer2.scheduleAtFixedRate(timerTask, 0, 1000);
                    PlayerInfoReporter.this.timer = timer2;
                }
            }

            @Override
            public Object invoke(Object value) {
                // The listener receives a Boolean; a null value would throw when unboxed.
                handleValue(((Boolean) value).booleanValue());
                return Unit.INSTANCE;
            }
        });
    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata k1Var) {
        Player.EventListener.super.onMediaMetadataChanged(k1Var);
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean z) {
        Player.EventListener.super.onShuffleModeEnabledChanged(z);
    }

    @Override
    public void onEvents(Player player, Player.Events dVar) {
        Player.EventListener.super.onEvents(player, dVar);
    }

    @Override
    public void onRepeatModeChanged(int i) {
        Player.EventListener.super.onRepeatModeChanged(i);
    }

    @Override
    public void onPlayerStateChanged(boolean z, int i) {
        Player.EventListener.super.onPlayerStateChanged(z, i);
        // Reads the flag at callback time, so a state change sends one extra text while reporting
        // is on.
        if (isPlayerInfoShouldBeProvider.getValue()) {
            streamProvider.runOnMainThread(new kotlin.jvm.functions.Function0() {
                public final void sendPlayerInfo() {
                    io.flutter.plugin.common.EventChannel.EventSink sink = streamProvider.getVolumeSink();
                    if (sink != null) {
                        sink.success(horizonPlayerInfoProvider.buildDebugText());
                    }
                }

                @Override
                public Object invoke() {
                    sendPlayerInfo();
                    return Unit.INSTANCE;
                }
            });
        }
    }

    @Override
    public void onTimelineChanged(Timeline i2Var, Object obj, int i) {
        Player.EventListener.super.onTimelineChanged(i2Var, obj, i);
    }

    @Override
    public void onMediaItemTransition(MediaItem j1Var, int i) {
        Player.EventListener.super.onMediaItemTransition(j1Var, i);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean z, int i) {
        Player.EventListener.super.onPlayWhenReadyChanged(z, i);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters r1Var) {
        Player.EventListener.super.onPlaybackParametersChanged(r1Var);
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo f_2Var, Player.PositionInfo f_2Var2, int i) {
        Player.EventListener.super.onPositionDiscontinuity(f_2Var, f_2Var2, i);
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
        Player.EventListener.super.onTracksChanged(trackGroups, trackSelections);
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int i) {
        Player.EventListener.super.onPlaybackSuppressionReasonChanged(i);
    }

    @Override
    public void onLoadingChanged(boolean z) {
        Player.EventListener.super.onLoadingChanged(z);
    }

    @Override
    public void onPositionDiscontinuity(int i) {
        Player.EventListener.super.onPositionDiscontinuity(i);
    }

    @Override
    public void onStaticMetadataChanged(List list) {
        Player.EventListener.super.onStaticMetadataChanged(list);
    }

    @Override
    public void onPlayerError(ExoPlaybackException exoPlaybackException) {
        Player.EventListener.super.onPlayerError(exoPlaybackException);
    }

    @Override
    public void onIsPlayingChanged(boolean z) {
        Player.EventListener.super.onIsPlayingChanged(z);
    }

    @Override
    public void onIsLoadingChanged(boolean z) {
        Player.EventListener.super.onIsLoadingChanged(z);
    }

    @Override
    public void onSeekProcessed() {
        Player.EventListener.super.onSeekProcessed();
    }

    @Override
    public void onAvailableCommandsChanged(Player.Commands bVar) {
        Player.EventListener.super.onAvailableCommandsChanged(bVar);
    }

    @Override
    public void onTimelineChanged(Timeline i2Var, int i) {
        Player.EventListener.super.onTimelineChanged(i2Var, i);
    }

    @Override
    public void onPlaybackStateChanged(int i) {
        Player.EventListener.super.onPlaybackStateChanged(i);
    }
}
