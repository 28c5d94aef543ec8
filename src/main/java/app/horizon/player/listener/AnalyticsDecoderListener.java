package app.horizon.player.listener;

import com.google.android.exoplayer2.ExoPlaybackException;

import f.j.a.b.b3.b0;
import f.j.a.b.f1;
import f.j.a.b.j1;
import f.j.a.b.k1;
import f.j.a.b.l2.h1;
import f.j.a.b.l2.i1;
import f.j.a.b.m2.p_2;
import f.j.a.b.r1;
import f.j.a.b.t1;
import f.j.a.b.v2.a0;
import f.j.a.b.v2.s0;
import f.j.a.b.v2.x;
import f.j.a.b.x2.l_2;

import java.io.IOException;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Listener whose only own behaviour is recording a decoder name. Every other callback hands its
 * arguments, with this listener first, to the h1 static of the matching name, so those events
 * behave as h1 makes them.
 */
public final class AnalyticsDecoderListener implements i1 {

    /**
     * Null until the first decoder of track type 2 initializes. It is public and writable, so code
     * outside this class can replace it. Nothing in this class resets it, so it keeps the last
     * name after that decoder is released.
     */
    public String decoderName;

    /**
     * Returns the field as is, so callers must allow for null before any type 2 decoder has
     * initialized.
     */
    public final String getDecoderName() {
        return decoderName;
    }

    @Override
    public void onAudioAttributesChanged(i1.a eventTime, p_2 audioAttributes) {
        h1.a(this, eventTime, audioAttributes);
    }

    @Override
    public void onAudioCodecError(i1.a eventTime, Exception error) {
        h1.b(this, eventTime, error);
    }

    @Override
    public void onAudioDecoderInitialized(i1.a eventTime, String decoderName, long initializedTimestampMs) {
        h1.c(this, eventTime, decoderName, initializedTimestampMs);
    }

    @Override
    public void onAudioDecoderInitialized(i1.a eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        h1.d(this, eventTime, decoderName, initializedTimestampMs, initializationDurationMs);
    }

    @Override
    public void onAudioDecoderReleased(i1.a eventTime, String decoderName) {
        h1.e(this, eventTime, decoderName);
    }

    @Override
    public void onAudioDisabled(i1.a eventTime, f.j.a.b.n2.d_2 decoderCounters) {
        h1.f(this, eventTime, decoderCounters);
    }

    @Override
    public void onAudioEnabled(i1.a eventTime, f.j.a.b.n2.d_2 decoderCounters) {
        h1.g(this, eventTime, decoderCounters);
    }

    @Override
    public void onAudioInputFormatChanged(i1.a eventTime, f1 format) {
        h1.h(this, eventTime, format);
    }

    @Override
    public void onAudioInputFormatChanged(i1.a eventTime, f1 format, f.j.a.b.n2.e_2 decoderReuseEvaluation) {
        h1.i(this, eventTime, format, decoderReuseEvaluation);
    }

    @Override
    public void onAudioPositionAdvancing(i1.a eventTime, long playoutStartSystemTimeMs) {
        h1.j(this, eventTime, playoutStartSystemTimeMs);
    }


    @Override
    public void onAudioSinkError(i1.a eventTime, Exception error) {
        h1.l(this, eventTime, error);
    }

    @Override
    public void onAudioUnderrun(i1.a eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        h1.m(this, eventTime, bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
    }

    @Override
    public void onBandwidthEstimate(i1.a eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
        h1.n(this, eventTime, totalLoadTimeMs, totalBytesLoaded, bitrateEstimate);
    }

    @Override
    public void onDecoderDisabled(i1.a eventTime, int trackType, f.j.a.b.n2.d_2 decoderCounters) {
        h1.o(this, eventTime, trackType, decoderCounters);
    }

    @Override
    public void onDecoderEnabled(i1.a eventTime, int trackType, f.j.a.b.n2.d_2 decoderCounters) {
        h1.p(this, eventTime, trackType, decoderCounters);
    }

    /**
     * Unlike the other callbacks, this one is not passed on to h1. It is the only place that
     * writes decoderName.
     */
    @Override
    public void onDecoderInitialized(i1.a eventTime, int trackType, String decoderName, long initializationDurationMs) {
        // Both arguments go through Intrinsics.checkNotNullParameter before the track type is examined, so this happens for
        // audio and text decoders too.
        Intrinsics.checkNotNullParameter(eventTime, "eventTime");
        Intrinsics.checkNotNullParameter(decoderName, "decoderName");
        // only the video decoder (track type 2) is remembered
        if (trackType == 2) {
            // A later initialization overwrites the earlier name, so after a decoder switch the
            // newest name wins.
            this.decoderName = decoderName;
        }
    }

    @Override
    public void onDecoderInputFormatChanged(i1.a eventTime, int trackType, f1 format) {
        h1.r(this, eventTime, trackType, format);
    }

    @Override
    public void onDownstreamFormatChanged(i1.a eventTime, a0 mediaLoadData) {
        h1.s(this, eventTime, mediaLoadData);
    }

    @Override
    public void onDrmKeysLoaded(i1.a eventTime) {
        h1.t(this, eventTime);
    }

    @Override
    public void onDrmKeysRemoved(i1.a eventTime) {
        h1.u(this, eventTime);
    }

    @Override
    public void onDrmKeysRestored(i1.a eventTime) {
        h1.v(this, eventTime);
    }

    @Override
    public void onDrmSessionAcquired(i1.a eventTime) {
        h1.w(this, eventTime);
    }

    @Override
    public void onDrmSessionAcquired(i1.a eventTime, int state) {
        h1.x(this, eventTime, state);
    }

    @Override
    public void onDrmSessionManagerError(i1.a eventTime, Exception error) {
        h1.y(this, eventTime, error);
    }

    @Override
    public void onDrmSessionReleased(i1.a eventTime) {
        h1.z(this, eventTime);
    }

    @Override
    public void onDroppedVideoFrames(i1.a eventTime, int droppedFrames, long elapsedMs) {
        h1.A(this, eventTime, droppedFrames, elapsedMs);
    }

    @Override
    public void onEvents(t1 player, i1.b events) {
        h1.B(this, player, events);
    }

    @Override
    public void onIsLoadingChanged(i1.a eventTime, boolean isLoading) {
        h1.C(this, eventTime, isLoading);
    }

    @Override
    public void onIsPlayingChanged(i1.a eventTime, boolean isPlaying) {
        h1.D(this, eventTime, isPlaying);
    }

    @Override
    public void onLoadCanceled(i1.a eventTime, x loadEventInfo, a0 mediaLoadData) {
        h1.E(this, eventTime, loadEventInfo, mediaLoadData);
    }

    @Override
    public void onLoadCompleted(i1.a eventTime, x loadEventInfo, a0 mediaLoadData) {
        h1.F(this, eventTime, loadEventInfo, mediaLoadData);
    }

    @Override
    public void onLoadError(i1.a eventTime, x loadEventInfo, a0 mediaLoadData, IOException error, boolean wasCanceled) {
        h1.G(this, eventTime, loadEventInfo, mediaLoadData, error, wasCanceled);
    }

    @Override
    public void onLoadStarted(i1.a eventTime, x loadEventInfo, a0 mediaLoadData) {
        h1.H(this, eventTime, loadEventInfo, mediaLoadData);
    }

    @Override
    public void onLoadingChanged(i1.a eventTime, boolean isLoading) {
        h1.I(this, eventTime, isLoading);
    }

    @Override
    public void onMediaItemTransition(i1.a eventTime, j1 mediaItem, int reason) {
        h1.J(this, eventTime, mediaItem, reason);
    }

    @Override
    public void onMediaMetadataChanged(i1.a eventTime, k1 mediaMetadata) {
        h1.K(this, eventTime, mediaMetadata);
    }

    @Override
    public void onMetadata(i1.a eventTime, f.j.a.b.t2.a metadata) {
        h1.L(this, eventTime, metadata);
    }

    @Override
    public void onPlayWhenReadyChanged(i1.a eventTime, boolean playWhenReady, int reason) {
        h1.M(this, eventTime, playWhenReady, reason);
    }

    @Override
    public void onPlaybackParametersChanged(i1.a eventTime, r1 playbackParameters) {
        h1.N(this, eventTime, playbackParameters);
    }

    @Override
    public void onPlaybackStateChanged(i1.a eventTime, int state) {
        h1.O(this, eventTime, state);
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(i1.a eventTime, int playbackSuppressionReason) {
        h1.P(this, eventTime, playbackSuppressionReason);
    }

    @Override
    public void onPlayerError(i1.a eventTime, ExoPlaybackException error) {
        h1.Q(this, eventTime, error);
    }

    @Override
    public void onPlayerReleased(i1.a eventTime) {
        h1.R(this, eventTime);
    }

    @Override
    public void onPlayerStateChanged(i1.a eventTime, boolean playWhenReady, int playbackState) {
        h1.S(this, eventTime, playWhenReady, playbackState);
    }

    @Override
    public void onPositionDiscontinuity(i1.a eventTime, int reason) {
        h1.T(this, eventTime, reason);
    }

    @Override
    public void onPositionDiscontinuity(i1.a eventTime, t1.f_2 oldPosition, t1.f_2 newPosition, int reason) {
        h1.U(this, eventTime, oldPosition, newPosition, reason);
    }

    @Override
    public void onRenderedFirstFrame(i1.a eventTime, Object output, long renderTimeMs) {
        h1.V(this, eventTime, output, renderTimeMs);
    }

    @Override
    public void onRepeatModeChanged(i1.a eventTime, int repeatMode) {
        h1.W(this, eventTime, repeatMode);
    }

    @Override
    public void onSeekProcessed(i1.a eventTime) {
        h1.X(this, eventTime);
    }

    @Override
    public void onSeekStarted(i1.a eventTime) {
        h1.Y(this, eventTime);
    }

    @Override
    public void onShuffleModeChanged(i1.a eventTime, boolean shuffleModeEnabled) {
        h1.Z(this, eventTime, shuffleModeEnabled);
    }

    @Override
    public void onSkipSilenceEnabledChanged(i1.a eventTime, boolean skipSilenceEnabled) {
        h1.a0(this, eventTime, skipSilenceEnabled);
    }

    @Override
    public void onStaticMetadataChanged(i1.a eventTime, List staticMetadata) {
        h1.b0(this, eventTime, staticMetadata);
    }

    @Override
    public void onSurfaceSizeChanged(i1.a eventTime, int width, int height) {
        h1.c0(this, eventTime, width, height);
    }

    @Override
    public void onTimelineChanged(i1.a eventTime, int reason) {
        h1.d0(this, eventTime, reason);
    }

    @Override
    public void onTracksChanged(i1.a eventTime, s0 trackGroups, l_2 trackSelections) {
        h1.e0(this, eventTime, trackGroups, trackSelections);
    }

    @Override
    public void onUpstreamDiscarded(i1.a eventTime, a0 mediaLoadData) {
        h1.f0(this, eventTime, mediaLoadData);
    }

    @Override
    public void onVideoCodecError(i1.a eventTime, Exception error) {
        h1.g0(this, eventTime, error);
    }

    @Override
    public void onVideoDecoderInitialized(i1.a eventTime, String decoderName, long initializedTimestampMs) {
        h1.h0(this, eventTime, decoderName, initializedTimestampMs);
    }

    @Override
    public void onVideoDecoderInitialized(i1.a eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        h1.i0(this, eventTime, decoderName, initializedTimestampMs, initializationDurationMs);
    }

    @Override
    public void onVideoDecoderReleased(i1.a eventTime, String decoderName) {
        h1.j0(this, eventTime, decoderName);
    }

    @Override
    public void onVideoDisabled(i1.a eventTime, f.j.a.b.n2.d_2 decoderCounters) {
        h1.k0(this, eventTime, decoderCounters);
    }

    @Override
    public void onVideoEnabled(i1.a eventTime, f.j.a.b.n2.d_2 decoderCounters) {
        h1.l0(this, eventTime, decoderCounters);
    }

    @Override
    public void onVideoFrameProcessingOffset(i1.a eventTime, long totalProcessingOffsetUs, int frameCount) {
        h1.m0(this, eventTime, totalProcessingOffsetUs, frameCount);
    }

    @Override
    public void onVideoInputFormatChanged(i1.a eventTime, f1 format) {
        h1.n0(this, eventTime, format);
    }

    @Override
    public void onVideoInputFormatChanged(i1.a eventTime, f1 format, f.j.a.b.n2.e_2 decoderReuseEvaluation) {
        h1.o0(this, eventTime, format, decoderReuseEvaluation);
    }

    @Override
    public void onVideoSizeChanged(i1.a eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        h1.p0(this, eventTime, width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
    }

    @Override
    public void onVideoSizeChanged(i1.a eventTime, b0 videoSize) {
        h1.q0(this, eventTime, videoSize);
    }

    @Override
    public void onVolumeChanged(i1.a eventTime, float volume) {
        h1.r0(this, eventTime, volume);
    }
}
