/*
 * Reports ExoPlayer events to Flutter event sinks: ready and loading state, a formatted state
 * message, the duration in seconds on timeline changes, and errors it cannot recover from. A track
 * change, or reaching ready while a refresh is pending, calls refreshTracks. onPlayerError tries
 * these recoveries in order: it ignores timeouts, rebuilds the default source when behind the live
 * window, rebuilds with a DRM session when the DRM handler accepts the error, and retries codec
 * errors up to three times, each skipping 2 seconds ahead. Anything else becomes a
 * ThirdPartyError.
 */
package app.horizon.player.listener;

import android.media.MediaCodec;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.BehindLiveWindowException;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import app.horizon.player.state.EventSinkHolder;
import app.horizon.player.state.TransformingSink;
import app.player.debug.TrackLabelFormatter;
import app.player.debug.TrackStateController;
import f.h.f.player.DashMediaSourceBuilder;
import player.drm.DrmSessionExceptionHandler;
import player.playback.item.PlaybackItem;
import player.track.filter.error.ThirdPartyError;
import player.utils.PlaybackUtilsKt;

public final class PlayerEventListener implements Player.EventListener {
    /**
     * Handed on to the media source builder when reloadWithDrmSession rebuilds the source.
     */
    public final Function1<Long, Unit> onLicenseLoaded;

    /**
     * Created here rather than injected. It turns a playback state and the play flag into the text
     * sent to the ready sink.
     */
    public final TrackLabelFormatter stateMessageFormatter;
    /**
     * Becomes true on STATE_READY and false on STATE_IDLE. While a refresh is running, it decides
     * whether state messages are suppressed.
     */
    public boolean wasReady;
    public final ExoPlayer player;
    public final DashMediaSourceBuilder mediaSourceProvider;
    public final EventSinkHolder streamProvider;
    public final TrackStateController trackUpdateListener;
    public final PlaybackItem playbackInfoHolder;
    public final DrmSessionExceptionHandler drmSessionExceptionHandler;
    /**
     * Counts codec-error recoveries. Nothing here resets it, so at most three such retries happen
     * for the life of this listener.
     */
    public int errorRetryCount;

    public PlayerEventListener(ExoPlayer player, DashMediaSourceBuilder mediaSourceProvider, EventSinkHolder streamProvider,
                               TrackStateController trackUpdateListener, PlaybackItem playbackInfoHolder,
                               DrmSessionExceptionHandler drmSessionExceptionHandler,
                               Function1<? super Long, Unit> onLicenseLoaded) {
        Intrinsics.checkNotNullParameter(player, "player");
        Intrinsics.checkNotNullParameter(mediaSourceProvider, "mediaSourceProvider");
        Intrinsics.checkNotNullParameter(streamProvider, "streamProvider");
        Intrinsics.checkNotNullParameter(trackUpdateListener, "trackUpdateListener");
        Intrinsics.checkNotNullParameter(playbackInfoHolder, "playbackInfoHolder");
        Intrinsics.checkNotNullParameter(drmSessionExceptionHandler, "drmSessionExceptionHandler");
        Intrinsics.checkNotNullParameter(onLicenseLoaded, "onLicenseLoaded");
        this.player = player;
        this.mediaSourceProvider = mediaSourceProvider;
        this.streamProvider = streamProvider;
        this.trackUpdateListener = trackUpdateListener;
        this.playbackInfoHolder = playbackInfoHolder;
this.drmSessionExceptionHandler = drmSessionExceptionHandler;
        // The cast holds in use, because a function that accepts any supertype of Long also
        // accepts a Long.
        this.onLicenseLoaded = (Function1<Long, Unit>) onLicenseLoaded;

        this.stateMessageFormatter = new TrackLabelFormatter();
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
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Player.EventListener.super.onPlayerStateChanged(playWhenReady, playbackState);
        boolean isReadyState = playbackState == Player.STATE_READY;

        boolean isRefreshing = trackUpdateListener.isRefreshing();

        // Reaching ready sends false to the loading sink and completes a pending track refresh.
        if (isReadyState) {
            io.flutter.plugin.common.EventChannel.EventSink loadingSink = streamProvider.getLoadingSink();
            if (loadingSink != null) {
                loadingSink.success(false);
            }

            if (isRefreshing) {
                trackUpdateListener.refreshTracks();
            }
        }

        // The message is skipped only while a refresh runs on a player that was already ready, so
        // a refresh does not re-send state text.
        if (!isRefreshing || !wasReady) {
            CharSequence stateMessage = stateMessageFormatter.formatStateMessage(playbackState, playWhenReady);

                // An empty message is not sent.
                CharSequence formattedMessage = stateMessage.length() > 0 ? stateMessage : null;

                if (formattedMessage != null) {
                    io.flutter.plugin.common.EventChannel.EventSink sink = streamProvider.getReadySink();
                    if (sink != null) {
                        sink.success(formattedMessage);
                    }
                }
        }

        // Example: ready sets it to true, buffering keeps it true, and idle clears it; only a new
        // ready sets it again.
        wasReady = (wasReady || isReadyState) && (playbackState != Player.STATE_IDLE);
    }

    @Override
    public void onTimelineChanged(Timeline i2Var, Object obj, int i) {
        Player.EventListener.super.onTimelineChanged(i2Var, obj, i);
    }

    @Override
    public void onMediaItemTransition(MediaItem j1Var, int i) {
        Player.EventListener.super.onMediaItemTransition(j1Var, i);
    }

    /**
     * Rebuilds the source from the stored URL and configuration and passes onLicenseLoaded.
     * Passing false to setMediaSource keeps the current playback position.
     */
    public final void reloadWithDrmSession(ExoPlaybackException error) {
        MediaSource newDrmMediaSource = DashMediaSourceBuilder.buildMediaSourceWithDefaults(
                mediaSourceProvider, playbackInfoHolder.getUrl(), playbackInfoHolder.getConfiguration(), null, onLicenseLoaded, 4, null);

        player.setMediaSource(newDrmMediaSource, false);
        player.prepare();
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
        // Every track change triggers a refresh, in addition to the refresh done on ready.
        Intrinsics.checkNotNullParameter(trackGroups, "trackGroups");
        Intrinsics.checkNotNullParameter(trackSelections, "trackSelections");

        Player.EventListener.super.onTracksChanged(trackGroups, trackSelections);

        trackUpdateListener.refreshTracks();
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
    public void onPlayerError(ExoPlaybackException error) {
        Intrinsics.checkNotNullParameter(error, "error");
        Throwable cause = error.getCause();
        error.getMessage();

        // Timeouts are dropped with no retry and no report.
        if (PlaybackUtilsKt.isTimeoutException(error)) {
            return;
        }

        // Setting the default source again with a position reset moves playback to the default
        // position. If there is no default source, nothing is done and nothing is reported.
        if (cause instanceof BehindLiveWindowException) {

            MediaSource defaultMediaSource = mediaSourceProvider.getMediaSource();
            if (defaultMediaSource != null) {
                ExoPlayer exoPlayer = player;
                exoPlayer.setMediaSource(defaultMediaSource, true);
                exoPlayer.prepare();
            }
        } else if (drmSessionExceptionHandler.handleExoPlaybackException(error)) {
                reloadWithDrmSession(error);
        } else if (cause instanceof MediaCodec.CodecException && errorRetryCount < 3) {
                MediaSource defaultMediaSource2 = mediaSourceProvider.getMediaSource();
                if (defaultMediaSource2 != null) {
                    ExoPlayer $this$run = player;
                    // Seeks 2000 ms past the position from getCurrentPosition() before preparing again; for
                    // example, 61000 becomes 63000.
                    long newPositionMs = $this$run.getCurrentPosition() + 2000;
                    $this$run.seekTo(newPositionMs);
                    // The seek comes before setMediaSource with resetPosition false, so the new
                    // source starts at the skipped-ahead position.
                    $this$run.setMediaSource(defaultMediaSource2, false);
                    $this$run.prepare();
                }
            // The count rises even when no default source exists, so the retry is still used up.
            ++errorRetryCount;
        } else {
            // Unhandled errors, including codec errors after the third retry, go to the event
            // mapper with the code and description from ExoPlaybackExceptionsKt. If there is no
            // mapper, nothing is reported.
            TransformingSink eventMapper = streamProvider.getEventMapper();
            if (eventMapper != null) {
                eventMapper.emit(new ThirdPartyError(
                        ExoPlaybackExceptionsKt.getErrorCode(error),
                        ExoPlaybackExceptionsKt.getPlayerErrorDescription(error)
                ));
            }
        }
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
    public void onTimelineChanged(Timeline timeline, int reason) {
        Intrinsics.checkNotNullParameter(timeline, "timeline");

        Player.EventListener.super.onTimelineChanged(timeline, reason);

        Number size = player.getDuration();
        if (!(size.longValue() > 0)) {
            size = null;
        }

        if (size != null) {
            long duration = size.longValue();
            io.flutter.plugin.common.EventChannel.EventSink errorSink = streamProvider.getErrorSink();
            if (errorSink != null) {
                errorSink.success(PlaybackUtilsKt.toSeconds(duration));
            }
        }
    }

    @Override
    public void onPlaybackStateChanged(int i) {
        Player.EventListener.super.onPlaybackStateChanged(i);
    }
}
