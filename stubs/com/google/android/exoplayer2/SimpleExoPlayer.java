package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

/**
 * Stand-in for ExoPlayer 2.14.1's SimpleExoPlayer, as a plain player that renders nothing: the
 * timeline and track groups come from the media source, the tracks from the track selector, and
 * the position from the player's own clock while it plays. Source and DRM errors reach the
 * listeners as ExoPlaybackException and leave the player idle.
 */
public class SimpleExoPlayer implements ExoPlayer, MediaSource.MediaSourceCaller, TextOutput {
    private final Handler handler;
    private final Renderer[] renderers;
    private final DefaultTrackSelector trackSelector;
    private final BandwidthMeter bandwidthMeter;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<AnalyticsListener> analyticsListeners = new CopyOnWriteArraySet<>();
    private final Runnable endOfMedia = () -> setState(STATE_ENDED);
    private MediaSource mediaSource;
    private Timeline timeline = Timeline.EMPTY;
    private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
    private TrackSelectionArray trackSelections = new TrackSelectionArray();
    private int state = STATE_IDLE;
    private float volume = 1;
    private boolean playWhenReady;
    private long basePositionMs;
    private long baseRealtimeMs;

    private SimpleExoPlayer(Builder builder) {
        handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        renderers = builder.renderersFactory.createRenderers(handler, this);
        trackSelector = builder.trackSelector;
        bandwidthMeter = builder.bandwidthMeter;
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        analyticsListeners.add(listener);
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public int getRendererCount() {
        return renderers.length;
    }

    public int getRendererType(int index) {
        return renderers[index].getTrackType();
    }

    @Override
    public void setMediaSource(MediaSource mediaSource, boolean resetPosition) {
        if (this.mediaSource != null) {
            this.mediaSource.releaseSource(this);
        }
        this.mediaSource = mediaSource;
        if (resetPosition) {
            basePositionMs = 0;
        }
        timeline = Timeline.EMPTY;
        setState(STATE_IDLE);
    }

    @Override
    public void prepare() {
        if (mediaSource == null || state != STATE_IDLE) {
            return;
        }
        setState(STATE_BUFFERING);
        mediaSource.prepareSource(this, bandwidthMeter.getTransferListener());
    }

    @Override
    public void onSourceInfoRefreshed(MediaSource source, Timeline timeline) {
        this.timeline = timeline;
        Object manifest = timeline.isEmpty() ? null : timeline.getWindow(0).manifest;
        notifyListeners(listener -> {
            listener.onTimelineChanged(timeline, TIMELINE_CHANGE_REASON_SOURCE_UPDATE);
            listener.onTimelineChanged(timeline, manifest, TIMELINE_CHANGE_REASON_SOURCE_UPDATE);
        }, listener -> listener.onTimelineChanged(eventTime(), TIMELINE_CHANGE_REASON_SOURCE_UPDATE));
        if (state != STATE_BUFFERING) {
            return;
        }
        trackGroups = source.getTrackGroups();
        try {
            trackSelections = trackSelector.selectTracks(trackGroups, bandwidthMeter);
        } catch (ExoPlaybackException e) {
            fail(e);
            return;
        }
        ExoTrackSelection[] selections = new ExoTrackSelection[trackSelections.length];
        for (int i = 0; i < selections.length; i++) {
            selections[i] = trackSelections.get(i);
        }
        source.selectTracks(selections);
        notifyListeners(listener -> listener.onTracksChanged(trackGroups, trackSelections),
                listener -> listener.onTracksChanged(eventTime(), trackGroups, trackSelections));
        baseRealtimeMs = SystemClock.elapsedRealtime();
        setState(STATE_READY);
    }

    @Override
    public void onSourceError(MediaSource source, IOException error) {
        fail(error instanceof DrmSession.DrmSessionException
                ? ExoPlaybackException.createForRenderer(error) : ExoPlaybackException.createForSource(error));
    }

    private void fail(ExoPlaybackException error) {
        basePositionMs = getCurrentPosition();
        setState(STATE_IDLE);
        notifyListeners(listener -> listener.onPlayerError(error), listener -> listener.onPlayerError(eventTime(), error));
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        rebaseClock();
        this.playWhenReady = playWhenReady;
        notifyListeners(listener -> {
            listener.onPlayWhenReadyChanged(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
            listener.onPlayerStateChanged(playWhenReady, state);
            listener.onIsPlayingChanged(isPlaying());
        }, listener -> listener.onPlayWhenReadyChanged(eventTime(), playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST));
        scheduleEndOfMedia();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public boolean isPlaying() {
        return playWhenReady && state == STATE_READY;
    }

    @Override
    public void seekTo(long positionMs) {
        basePositionMs = positionMs;
        baseRealtimeMs = SystemClock.elapsedRealtime();
        if (state == STATE_ENDED) {
            setState(STATE_READY);
        }
        notifyListeners(listener -> {
            listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
            listener.onSeekProcessed();
        }, listener -> listener.onSeekProcessed(eventTime()));
        scheduleEndOfMedia();
    }

    @Override
    public long getCurrentPosition() {
        long position = basePositionMs;
        if (isPlaying()) {
            position += SystemClock.elapsedRealtime() - baseRealtimeMs;
        }
        long duration = getDuration();
        return duration == C.TIME_UNSET ? position : Math.min(position, duration);
    }

    @Override
    public long getDuration() {
        return timeline.isEmpty() ? C.TIME_UNSET : timeline.getWindow(0).getDurationMs();
    }

    @Override
    public TrackGroupArray getCurrentTrackGroups() {
        return trackGroups;
    }

    @Override
    public TrackSelectionArray getCurrentTrackSelections() {
        return trackSelections;
    }

    /** Frees the source and goes idle; prepare() loads the same source again. */
    public void stop() {
        if (mediaSource != null) {
            mediaSource.releaseSource(this);
        }
        setState(STATE_IDLE);
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    @Override
    public void release() {
        handler.removeCallbacksAndMessages(null);
        if (mediaSource != null) {
            mediaSource.releaseSource(this);
            mediaSource = null;
        }
        setState(STATE_IDLE);
        notifyListeners(listener -> {
        }, listener -> listener.onPlayerReleased(eventTime()));
    }

    private void rebaseClock() {
        basePositionMs = getCurrentPosition();
        baseRealtimeMs = SystemClock.elapsedRealtime();
    }

    private void scheduleEndOfMedia() {
        handler.removeCallbacks(endOfMedia);
        long duration = getDuration();
        if (isPlaying() && duration != C.TIME_UNSET && !timeline.getWindow(0).isDynamic) {
            handler.postDelayed(endOfMedia, Math.max(0, duration - getCurrentPosition()));
        }
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        rebaseClock();
        state = newState;
        notifyListeners(listener -> {
            listener.onPlaybackStateChanged(newState);
            listener.onPlayerStateChanged(playWhenReady, newState);
        }, listener -> {
            listener.onPlaybackStateChanged(eventTime(), newState);
            listener.onPlayerStateChanged(eventTime(), playWhenReady, newState);
        });
        scheduleEndOfMedia();
    }

    private AnalyticsListener.EventTime eventTime() {
        return new AnalyticsListener.EventTime(SystemClock.elapsedRealtime(), timeline, getCurrentPosition());
    }

    private void notifyListeners(Consumer<EventListener> event, Consumer<AnalyticsListener> analyticsEvent) {
        for (EventListener listener : listeners) {
            event.accept(listener);
        }
        for (AnalyticsListener listener : analyticsListeners) {
            analyticsEvent.accept(listener);
        }
    }

    public static final class Builder {
        private final RenderersFactory renderersFactory;
        private DefaultTrackSelector trackSelector;
        private BandwidthMeter bandwidthMeter;

        public Builder(Context context, RenderersFactory renderersFactory) {
            this.renderersFactory = renderersFactory;
            this.trackSelector = new DefaultTrackSelector(context, new AdaptiveTrackSelection.Factory());
            this.bandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
        }

        public Builder setTrackSelector(DefaultTrackSelector trackSelector) {
            this.trackSelector = trackSelector;
            return this;
        }

        public Builder setBandwidthMeter(BandwidthMeter bandwidthMeter) {
            this.bandwidthMeter = bandwidthMeter;
            return this;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer(this);
        }
    }
}
