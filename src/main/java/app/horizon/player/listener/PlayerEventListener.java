package app.horizon.player.listener;

import android.media.MediaCodec;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.BehindLiveWindowException;

import f.j.a.b.b1;
import f.j.a.b.i2;
import f.j.a.b.j1;
import f.j.a.b.k1;
import f.j.a.b.r1;
import f.j.a.b.t1;
import f.j.a.b.u1;
import f.j.a.b.v2.e0;
import f.j.a.b.v2.s0;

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

/**
 * Reports readiness, duration and errors to the sinks and refreshes tracks. It retries or reloads
 * the source on errors it can recover from.
 */
public final class PlayerEventListener implements t1.c {
    public final Function1<Long, Unit> onLicenseLoaded;

    public final TrackLabelFormatter stateMessageFormatter;
    public boolean wasReady;
    public final b1 player;
    public final DashMediaSourceBuilder mediaSourceProvider;
    public final EventSinkHolder streamProvider;
    public final TrackStateController trackUpdateListener;
    public final PlaybackItem playbackInfoHolder;
    public final DrmSessionExceptionHandler drmSessionExceptionHandler;
    public int errorRetryCount;

    public PlayerEventListener(b1 player, DashMediaSourceBuilder mediaSourceProvider, EventSinkHolder streamProvider,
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
        this.onLicenseLoaded = (Function1<Long, Unit>) onLicenseLoaded;

        this.stateMessageFormatter = new TrackLabelFormatter();
    }

    @Override
    public void A(k1 k1Var) {
        u1.g(this, k1Var);
    }

    @Override
    public void D(boolean z) {
        u1.r(this, z);
    }

    @Override
    public void F(t1 player, t1.d_2 dVar) {
        u1.b(this, player, dVar);
    }

    @Override
    public void H(int i) {
        u1.p(this, i);
    }

    /**
     * On the ready state, loading is marked finished and a pending track refresh runs. The state
     * message is sent unless a refresh is under way after the player was already ready.
     */
    @Override
    public void J(boolean playWhenReady, int playbackState) {
        u1.m(this, playWhenReady, playbackState);
        // 3 is the player's ready state
        boolean isReadyState = playbackState == 3;

        String stateMessage = "onPlayerStateChanged isReadyState: " + isReadyState + " playbackState: " + playbackState;

        boolean isRefreshing = trackUpdateListener.isRefreshing();

        if (isReadyState) {
            io.flutter.plugin.common.EventChannel.EventSink loadingSink = streamProvider.getLoadingSink();
            if (loadingSink != null) {
                loadingSink.success(false);
            }

            if (isRefreshing) {
                trackUpdateListener.refreshTracks();
            }
        }

        // An empty formatted message is never sent.
        if (!isRefreshing || !wasReady) {
            CharSequence stateMessage2 = stateMessageFormatter.formatStateMessage(playbackState, playWhenReady);

                CharSequence formattedMessage = stateMessage2.length() > 0 ? stateMessage2 : null;

                if (formattedMessage != null) {
                    io.flutter.plugin.common.EventChannel.EventSink sink = streamProvider.getReadySink();
                    if (sink != null) {
                        sink.success(formattedMessage);
                    }
                }
        }

        // 1 is the player's idle state
        wasReady = (wasReady || isReadyState) && (playbackState != 1);
    }

    @Override
    public void P(i2 i2Var, Object obj, int i) {
        u1.u(this, i2Var, obj, i);
    }

    @Override
    public void R(j1 j1Var, int i) {
        u1.f(this, j1Var, i);
    }

    /**
     * Builds a new media source from the playback item's URL and configuration, passing
     * onLicenseLoaded, and prepares the player with it.
     */
    public final void reloadWithDrmSession(ExoPlaybackException error) {
        e0 newDrmMediaSource = DashMediaSourceBuilder.createDefaultMediaSource(
                mediaSourceProvider, playbackInfoHolder.getUrl(), playbackInfoHolder.getConfiguration(), null, onLicenseLoaded, 4, null);

        player.e(newDrmMediaSource, false);
        player.q();
    }

    @Override
    public void c0(boolean z, int i) {
        u1.h(this, z, i);
    }

    @Override
    public void d(r1 r1Var) {
        u1.i(this, r1Var);
    }

    @Override
    public void e(t1.f_2 f_2Var, t1.f_2 f_2Var2, int i) {
        u1.o(this, f_2Var, f_2Var2, i);
    }

    /**
     * Every track change triggers a refresh.
     */
    @Override
    public void e0(s0 trackGroups, f.j.a.b.x2.l_2 trackSelections) {
        Intrinsics.checkNotNullParameter(trackGroups, "trackGroups");
        Intrinsics.checkNotNullParameter(trackSelections, "trackSelections");

        u1.v(this, trackGroups, trackSelections);

        trackUpdateListener.refreshTracks();
    }

    @Override
    public void f(int i) {
        u1.k(this, i);
    }

    @Override
    public void g(boolean z) {
        u1.e(this, z);
    }

    @Override
    public void h(int i) {
        u1.n(this, i);
    }

    @Override
    public void l(List list) {
        u1.s(this, list);
    }

    /**
     * The checks run in order. Timeouts are ignored, and falling behind the live window reloads
     * the source. A DRM error the handler accepts reloads with a new source, and codec errors
     * retry up to three times. Anything else is emitted as ThirdPartyError.
     */
    @Override
    public void n(ExoPlaybackException error) {
        Intrinsics.checkNotNullParameter(error, "error");
        Throwable cause = error.getCause();
        error.getMessage();

        // Return early: no retry and nothing emitted.
        if (PlaybackUtilsKt.isTimeoutException(error)) {
            return;
        }

        if (cause instanceof BehindLiveWindowException) {

            e0 defaultMediaSource = mediaSourceProvider.getMediaSource();
            // Nothing happens if no media source exists yet.
            if (defaultMediaSource != null) {
                b1 exoPlayer = player;
                // true is passed here, while the other reload paths pass false.
                exoPlayer.e(defaultMediaSource, true);
                exoPlayer.q();
            }
        } else if (drmSessionExceptionHandler.handleExoPlaybackException(error)) {
                reloadWithDrmSession(error);
        } else if (cause instanceof MediaCodec.CodecException && errorRetryCount < 3) {
                e0 defaultMediaSource2 = mediaSourceProvider.getMediaSource();
                if (defaultMediaSource2 != null) {
                    b1 $this$run = player;
                    // Seeks 2000 ms past the position from e0() before preparing again; for
                    // example, 61000 becomes 63000.
                    long newPositionMs = $this$run.e0() + 2000;
                    $this$run.C(newPositionMs);
                    $this$run.e(defaultMediaSource2, false);
                    $this$run.q();
                }
            // Counted even when no media source was available to retry with.
            ++errorRetryCount;
        } else {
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
    public void o0(boolean z) {
        u1.d(this, z);
    }

    @Override
    public void q(boolean z) {
        u1.c(this, z);
    }

    @Override
    public void s() {
        u1.q(this);
    }

    @Override
    public void t(t1.b bVar) {
        u1.a(this, bVar);
    }

    /**
     * The duration is sent in seconds through the error sink only when it is positive. Zero and
     * negative values are dropped.
     */
    @Override
    public void v(i2 timeline, int reason) {
        Intrinsics.checkNotNullParameter(timeline, "timeline");

        u1.t(this, timeline, reason);

        Number size = player.d();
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
    public void y(int i) {
        u1.j(this, i);
    }
}
