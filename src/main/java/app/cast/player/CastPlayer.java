/*
 * Drives one Cast receiver's media session through a RemoteMediaClient and turns its updates into
 * Callback events. attachSession swaps the client and moves sessionCallback and progressListener
 * onto it. Those listeners then feed onStatusUpdated, onMetadataUpdated and handleProgress, which
 * share the cached mediaStatus, lastPosition and retryCount. Commands that talk to the receiver
 * are skipped when no client is attached. When the receiver goes idle with reason 4,
 * reloadCurrentMedia replays the cached MediaInfo from lastPosition until retryCount reaches
 * getMaxRetries(), after which a fatal CastDomainError is reported.
 */
package app.cast.player;

import kotlin.Result;

import app.cast.MediaMappersKt;
import app.model.PlayerState;
import cast.error.CastError;
import cast.error.ErrorAllocation;
import cast.error.ErrorLevel;
import cast.media.ChromeCastMedia;
import app.callback.StringCallback;
import app.json.GsonSupplier;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.common.api.Status;

import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;

import kotlin.Unit;

/**
 * Bridges the remote media client to one Callback: maps player state and idle-reason codes to
 * PlayerState events, keeps the last playing position for reloads, and reloads failed media up to
 * the configured retry limit.
 */
public final class CastPlayer {
    /**
     * Source of both retry settings: isPlaying() gates the retry path and getProgress() is used as
     * the retry limit.
     */
    public final PlaybackState config;
    /**
     * Receives a text line with the JSON of every MediaInfo passed to loadMedia; any failure while
     * building or sending it is swallowed.
     */
    public final StringCallback crashSender;
    public final GsonSupplier gson;
    /**
     * Every use is null-checked; a null callback mutes all events and also skips the state mapping
     * and retry logic in onStatusUpdated.
     */
    public final Callback callback;
    /**
     * Registered on the current client by attachSession; only metadata and status updates are
     * handled, and the other hooks do nothing.
     */
    public final RemoteMediaClient.Callback sessionCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onAdBreakStatusUpdated() {
        }

        @Override
        public void onMetadataUpdated() {
            // Reads the status from the live client rather than the cache, so the callback and the
            // cache receive the same object.
            RemoteMediaClient client = CastPlayer.this.remoteMediaClient;
            MediaStatus status = client == null ? null : client.getMediaStatus();
            CastPlayer.Callback callback = CastPlayer.this.callback;
            if (callback != null && status != null) {
                callback.onMediaStatusUpdated(status);
            }
            // Runs after the callback and even when status is null, so a missing status clears the
            // cache.
            CastPlayer.this.setMediaStatus(status);
        }

        @Override
        public void onPreloadStatusUpdated() {
        }

        @Override
        public void onQueueStatusUpdated() {
        }

        @Override
        public void onSendingRemoteMediaRequest() {
        }

        @Override
        public void onStatusUpdated() {
            // Event to emit at the end; it stays null for player states outside 0 to 4, such as 5,
            // so those updates emit nothing.
            PlayerState idle = null;
            CastPlayer.Callback callback = CastPlayer.this.callback;
            Integer idleReason = null;
            if (callback != null) {
                RemoteMediaClient client = CastPlayer.this.remoteMediaClient;
                MediaStatus status = client == null ? null : client.getMediaStatus();
                ChromeCastMedia chromeCastMediaModel = status != null ? MediaMappersKt.toChromeCastMediaModel(status) : null;
                StringBuilder sb = new StringBuilder();
                sb.append("playerState: ");
                RemoteMediaClient stateClient = CastPlayer.this.remoteMediaClient;
                sb.append(stateClient == null ? null : Integer.valueOf(stateClient.getPlayerState()));
                sb.append(" \n idleReason: ");
                RemoteMediaClient reasonClient = CastPlayer.this.remoteMediaClient;
                sb.append(reasonClient == null ? null : Integer.valueOf(reasonClient.getIdleReason()));
                sb.toString();
                RemoteMediaClient currentClient = CastPlayer.this.remoteMediaClient;
                Integer playerState = currentClient == null ? null : Integer.valueOf(currentClient.getPlayerState());
                // Mapping by player state: 4 emits Buffering STARTED alone, while 2, 3, 1 and 0
                // first emit Buffering ENDED and then Playing, Paused or an Idle event, so
                // listeners see two events for those states.
                if (playerState != null && playerState.intValue() == 4) {
                    idle = new PlayerState.Buffering(PlayerState.Buffering.BufferingState.STARTED);
                } else if (playerState != null && playerState.intValue() == 2) {
                    callback.onStateChanged(new PlayerState.Buffering(PlayerState.Buffering.BufferingState.ENDED));
                    idle = PlayerState.Playing.INSTANCE;
                } else if (playerState != null && playerState.intValue() == 3) {
                    callback.onStateChanged(new PlayerState.Buffering(PlayerState.Buffering.BufferingState.ENDED));
                    idle = PlayerState.Paused.INSTANCE;
                } else {
                    if (playerState != null && playerState.intValue() == 1) {
                        callback.onStateChanged(new PlayerState.Buffering(PlayerState.Buffering.BufferingState.ENDED));
                        RemoteMediaClient idleClient = CastPlayer.this.remoteMediaClient;
                        if (idleClient != null) {
                            idleReason = idleClient.getIdleReason();
                        }
                        if (idleReason != null && idleReason.intValue() == 1) {
                            // Zeroing lastPosition means a later reloadCurrentMedia starts from
                            // the beginning.
                            CastPlayer.this.lastPosition = 0L;
                            idle = new PlayerState.Idle(PlayerState.Idle.IdleReason.Unknown.INSTANCE);
                        } else if (idleReason != null && idleReason.intValue() == 4) {
                            // While isRetryEnabled() is true the error is swallowed entirely: no
                            // event and no reload, and retryCount keeps its value because the
                            // reset at the end is skipped.
                            if (CastPlayer.this.isRetryEnabled()) {
                                return;
                            }
                            // Reload the media until the retry limit is reached, then report the error
                            if (CastPlayer.this.retryCount < CastPlayer.this.getMaxRetries()) {
                                // Example with a limit of 2: the first two error updates raise
                                // retryCount to 1 and then 2 and reload each time; the third finds
                                // 2 < 2 false and reports the error.
                                CastPlayer.this.retryCount++;
                                CastPlayer.this.reloadCurrentMedia();
                                // Returning here skips the reset at the end, which is what lets
                                // retryCount accumulate across consecutive error updates.
                                return;
                            }
                            // The error carries the mapped media, which is null when no status is
                            // present, and the raw idle reason 4.
                            idle = new PlayerState.Idle(new PlayerState.Idle.IdleReason.Error(new CastError.CastDomainError(chromeCastMediaModel, idleReason, ErrorLevel.FATAL, ErrorAllocation.MEDIA_STATE)));
                        } else if (idleReason != null && idleReason.intValue() == 2) {
                            idle = new PlayerState.Idle(PlayerState.Idle.IdleReason.Ended.INSTANCE);
                        } else if (idleReason != null && idleReason.intValue() == 3) {
                            idle = new PlayerState.Idle(PlayerState.Idle.IdleReason.Cancelled.INSTANCE);
                        } else {
                            // Any idle reason not matched above, including a null one when no
                            // client is present, becomes Interrupted.
                            idle = new PlayerState.Idle(PlayerState.Idle.IdleReason.Interrupted.INSTANCE);
                        }
                    } else if (playerState != null && playerState.intValue() == 0) {
                        callback.onStateChanged(new PlayerState.Buffering(PlayerState.Buffering.BufferingState.ENDED));
                        idle = new PlayerState.Idle(PlayerState.Idle.IdleReason.Interrupted.INSTANCE);
                    }
                }
                if (idle != null) {
                    callback.onStateChanged(idle);
                }
            }
            // Every update that reaches this point resets the counter, including buffering or
            // playing updates between retries and updates while callback is null.
            CastPlayer.this.retryCount = 0;
        }
    };
    /**
     * Forwards each tick to handleProgress.
     */
    public final RemoteMediaClient.ProgressListener progressListener = new RemoteMediaClient.ProgressListener() {
        @Override
        public final void onProgressUpdated(long progress, long duration) {
            CastPlayer.handleProgress(CastPlayer.this, progress, duration);
        }
    };
    /**
     * Attached only to setActiveTracks requests.
     */
    public final ResultCallback<RemoteMediaClient.MediaChannelResult> playbackResultListener = new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
        @Override
        public final void onResult(RemoteMediaClient.MediaChannelResult playbackResult) {
            CastPlayer.handlePlaybackResult(CastPlayer.this, playbackResult);
        }
    };
    /**
     * Attached only to load requests made by loadMedia.
     */
    public final ResultCallback<RemoteMediaClient.MediaChannelResult> warningListener = new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
        @Override
        public final void onResult(RemoteMediaClient.MediaChannelResult playbackResult) {
            CastPlayer.handleWarningResult(CastPlayer.this, playbackResult);
        }
    };
    /**
     * Cached status, written by attachSession, onMetadataUpdated and handlePlaybackResult, and
     * read by reloadCurrentMedia and handleWarningResult.
     */
    public MediaStatus mediaStatus;
    public RemoteMediaClient remoteMediaClient;
    /**
     * Start position in milliseconds for reloads; set by loadMedia, updated by playing ticks and
     * zeroed on idle reason 1.
     */
    public long lastPosition;
    /**
     * Reloads attempted during the current run of idle-reason-4 updates, compared against
     * getMaxRetries().
     */
    public int retryCount;

    public CastPlayer(PlaybackState config, StringCallback crashSender, GsonSupplier gson, Callback callback) {
        this.config = config;
        this.crashSender = crashSender;
        this.gson = gson;
        this.callback = callback;
    }

    /**
     * The callback gets every tick, but lastPosition is taken only in player state 2, so ticks
     * while paused or buffering do not move the reload point; for example, a tick of 30000 in
     * state 2 sets lastPosition to 30000.
     */
    private static void handleProgress(CastPlayer player, long progress, long duration) {
        Callback callback = player.callback;
        if (callback != null) {
            callback.onProgress(progress, duration);
        }
        RemoteMediaClient client = player.remoteMediaClient;
        Integer playerState = null;
        if (client != null) {
            playerState = Integer.valueOf(client.getPlayerState());
        }
        if (playerState != null && playerState.intValue() == 2) {
            player.lastPosition = progress;
        }
    }

    /**
     * Refreshes the cached status after a track change. Listeners are told only when isSuccess()
     * passes and a status is present.
     */
    private static void handlePlaybackResult(CastPlayer player, RemoteMediaClient.MediaChannelResult mediaChannelResult) {
        Status status = mediaChannelResult.getStatus();
        if (status.isSuccess()) {
            RemoteMediaClient client = player.remoteMediaClient;
            player.setMediaStatus(client == null ? null : client.getMediaStatus());
            if (player.getMediaStatus() != null) {
                Callback callback = player.callback;
                if (callback != null) {
                    callback.onActiveTracksChanged();
                }
            }
        }
    }

    /**
     * Reports failed load requests as a WARNING-level Idle error carrying the status code, with
     * media mapped from the cached status rather than a fresh one.
     */
    private static void handleWarningResult(CastPlayer player, RemoteMediaClient.MediaChannelResult mediaChannelResult) {
        Status status = mediaChannelResult.getStatus();
        int statusCode = status.getStatusCode();
        // Status codes 2103 and 2100 are not reported as warnings
        if (!status.isSuccess() && statusCode != 2103 && statusCode != 2100) {
            Callback callback = player.callback;
            if (callback != null) {
                MediaStatus currentStatus = player.getMediaStatus();
                callback.onStateChanged(new PlayerState.Idle(new PlayerState.Idle.IdleReason.Error(new CastError.CastDomainError(
                        currentStatus != null ? MediaMappersKt.toChromeCastMediaModel(currentStatus) : null,
                        Integer.valueOf(statusCode), ErrorLevel.WARNING, ErrorAllocation.START_CALL_BACK))));
            }
        }
    }

    /**
     * Both listeners are removed from the previous client before the swap, so calling again, even
     * with the same client, leaves one registration; passing null simply detaches.
     */
    public final void attachSession(RemoteMediaClient client) {
        RemoteMediaClient previousClient = this.remoteMediaClient;
        if (previousClient != null) {
            previousClient.unregisterCallback(this.sessionCallback);
        }
        RemoteMediaClient progressClient = this.remoteMediaClient;
        if (progressClient != null) {
            progressClient.removeProgressListener(this.progressListener);
        }
        this.remoteMediaClient = client;
        // The cache is filled straight from the new client, so reloadCurrentMedia has a status
        // before any update arrives.
        this.mediaStatus = client == null ? null : client.getMediaStatus();
        RemoteMediaClient newClient = this.remoteMediaClient;
        if (newClient != null) {
            newClient.registerCallback(this.sessionCallback);
        }
        RemoteMediaClient newProgressClient = this.remoteMediaClient;
        if (newProgressClient != null) {
            // Progress ticks are requested about every 1000 ms.
            newProgressClient.addProgressListener(this.progressListener, 1000L);
        }
    }

    /**
     * Sends a final progress and status snapshot, then requestStatus(). The client field and its
     * listeners are left in place.
     */
    public final void detachSession() {
        RemoteMediaClient client = this.remoteMediaClient;
        if (client != null) {
            Callback callback = this.callback;
            if (callback != null) {
                callback.onProgress(client.getApproximateStreamPosition(), client.getStreamDuration());
                callback.onMediaStatusUpdated(client.getMediaStatus());
            }
            client.requestStatus();
        }
    }

    public final MediaStatus getMediaStatus() {
        return this.mediaStatus;
    }

    /**
     * True only in player state 1 with an idle reason of 1, 2, 3 or 4; state 1 with any other
     * reason, a null client and every other player state give false.
     */
    public final boolean isMediaActive() {
        RemoteMediaClient client = this.remoteMediaClient;
        Integer playerState = client == null ? null : Integer.valueOf(client.getPlayerState());
        if (playerState != null && playerState.intValue() == 1) {
            RemoteMediaClient reasonClient = this.remoteMediaClient;
            Integer idleReason = reasonClient == null ? null : reasonClient.getIdleReason();
            if ((idleReason != null && idleReason.intValue() == 1) || ((idleReason != null && idleReason.intValue() == 4) || ((idleReason != null && idleReason.intValue() == 2) || (idleReason != null && idleReason.intValue() == 3)))) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Read on every idle-reason-4 update; a true value disables both the reload path and the error
     * event.
     */
    public final boolean isRetryEnabled() {
        return this.config.isPlaying();
    }

    /**
     * Read on each error update and compared against retryCount.
     */
    public final int getMaxRetries() {
        return this.config.getProgress();
    }

    /**
     * Guard used by reloadCurrentMedia, whose cached status may carry no MediaInfo.
     */
    public final void loadIfPresent(MediaInfo mediaInfo, long position) {
        if (mediaInfo == null) {
            return;
        }
        loadMedia(mediaInfo, position);
    }

    public final void loadMedia(MediaInfo mediaInfo, long position) {
        try {
            // The log line is built and sent inside a catch-all, so a serialization or logging
            // failure does not stop the load below.
            this.crashSender.onValue("push to CC " + this.gson.get().toJson(mediaInfo) + ")");
        } catch (Throwable th) {
        }
        RemoteMediaClient client = this.remoteMediaClient;
        if (client != null) {
            // Recorded before the load, so a reload after a failure restarts from this requested
            // position until playing ticks replace it.
            this.lastPosition = position;
            com.google.android.gms.cast.MediaLoadOptions.Builder loadOptions = new com.google.android.gms.cast.MediaLoadOptions.Builder();
            loadOptions.setPlayPosition(position);
            // Only the load request's result is observed here, through warningListener; later
            // playback errors arrive through onStatusUpdated.
            client.load(mediaInfo, loadOptions.build()).setResultCallback(this.warningListener);
        }
    }

    public final void play() {
        RemoteMediaClient client = this.remoteMediaClient;
        if (client != null) {
            client.stop();
        }
    }

    public final void pause() {
        RemoteMediaClient client = this.remoteMediaClient;
        if (client != null) {
            client.togglePlayback();
        }
    }

    public final void seekTo(long position) {
        RemoteMediaClient client = this.remoteMediaClient;
        if (client != null) {
            MediaSeekOptions.Builder seekOptions = new MediaSeekOptions.Builder();
            seekOptions.setResumeState(0);
            seekOptions.setPosition(position);
            client.seek(seekOptions.build());
        }
    }

    /**
     * When the client returns no pending result, no completion is observed.
     */
    public final void setActiveTracks(long[] activeTrackIds) {
        com.google.android.gms.common.api.PendingResult<RemoteMediaClient.MediaChannelResult> pendingResult;
        RemoteMediaClient client = this.remoteMediaClient;
        if (client != null && (pendingResult = client.setActiveMediaTracks(activeTrackIds)) != null) {
            pendingResult.setResultCallback(this.playbackResultListener);
        }
    }

    public final void setMediaStatus(MediaStatus mediaStatus) {
        this.mediaStatus = mediaStatus;
    }

    /**
     * Called from onStatusUpdated on idle reason 4; does nothing when no status is cached.
     */
    public final void reloadCurrentMedia() {
        MediaStatus status = this.mediaStatus;
        if (status != null) {
            loadIfPresent(status.getMediaInfo(), this.lastPosition);
        }
    }

    /**
     * onStateChanged can be called twice for one status update: Buffering ENDED first, then the
     * mapped state.
     */
    public interface Callback {
        void onMediaStatusUpdated(MediaStatus mediaStatus);

        void onActiveTracksChanged();

        void onProgress(long progress, long duration);

        void onStateChanged(PlayerState playerState);
    }
}
