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

import f.j.a.c.d.p_2;
import f.j.a.c.d.q_2;
import f.j.a.c.d.u.r.h_2;
import f.j.a.c.f.l.j_2;

import kotlin.Unit;

/**
 * Bridges the remote media client to one Callback: maps player state and idle-reason codes to
 * PlayerState events, keeps the last paused position for reloads, and reloads failed media up to
 * the configured retry limit.
 */
public final class CastPlayer {
    public final BackplaneRequest config;
    public final StringCallback crashSender;
    public final GsonSupplier gson;
    public final Callback callback;
    public final h_2.a sessionCallback = new h_2.a() {
        @Override
        public void a() {
        }

        @Override
        public void c() {
            // Re-reads the client each time because attachSession may swap or clear it between
            // callbacks.
            h_2 client = CastPlayer.this.remoteMediaClient;
            q_2 status = client == null ? null : client.h();
            CastPlayer.Callback callback = CastPlayer.this.callback;
            // The callback only gets non-null statuses, but the stored status is still overwritten
            // with null so a reload never uses stale media.
            if (callback != null && status != null) {
                callback.onMediaStatusUpdated(status);
            }
            CastPlayer.this.setMediaStatus(status);
        }

        @Override
        public void d() {
        }

        @Override
        public void e() {
        }

        @Override
        public void f() {
        }

        // Every settled state (2, 3, 1, 0) first emits Buffering ENDED and then the state itself;
        // state 4 emits only Buffering STARTED, and any other code emits nothing.
        @Override
        public void g() {
            PlayerState idle = null;
            CastPlayer.Callback callback = CastPlayer.this.callback;
            Integer idleReason = null;
            if (callback != null) {
                h_2 client = CastPlayer.this.remoteMediaClient;
                q_2 status = client == null ? null : client.h();
                ChromeCastMedia chromeCastMediaModel = status != null ? MediaMappersKt.toChromeCastMediaModel(status) : null;
                StringBuilder sb = new StringBuilder();
                sb.append("playerState: ");
                h_2 stateClient = CastPlayer.this.remoteMediaClient;
                sb.append(stateClient == null ? null : Integer.valueOf(stateClient.j()));
                sb.append(" \n idleReason: ");
                h_2 reasonClient = CastPlayer.this.remoteMediaClient;
                sb.append(reasonClient == null ? null : Integer.valueOf(reasonClient.e()));
                sb.toString();
                h_2 currentClient = CastPlayer.this.remoteMediaClient;
                Integer playerState = currentClient == null ? null : Integer.valueOf(currentClient.j());
                if (playerState != null && playerState.intValue() == 4) {
                    idle = new PlayerState.Buffering(PlayerState.Buffering.BufferingState.STARTED);
                } else if (playerState != null && playerState.intValue() == 2) {
                    callback.onStateChanged(new PlayerState.Buffering(PlayerState.Buffering.BufferingState.ENDED));
                    idle = PlayerState.Paused.INSTANCE;
                } else if (playerState != null && playerState.intValue() == 3) {
                    callback.onStateChanged(new PlayerState.Buffering(PlayerState.Buffering.BufferingState.ENDED));
                    idle = PlayerState.Playing.INSTANCE;
                } else {
                    if (playerState != null && playerState.intValue() == 1) {
                        callback.onStateChanged(new PlayerState.Buffering(PlayerState.Buffering.BufferingState.ENDED));
                        h_2 idleClient = CastPlayer.this.remoteMediaClient;
                        if (idleClient != null) {
                            idleReason = idleClient.e();
                        }
                        if (idleReason != null && idleReason.intValue() == 1) {
                            // Clearing the saved position makes a later reloadCurrentMedia start
                            // from 0 rather than from where the last media paused.
                            CastPlayer.this.lastPosition = 0L;
                            idle = new PlayerState.Idle(PlayerState.Idle.IdleReason.Unknown.INSTANCE);
                        } else if (idleReason != null && idleReason.intValue() == 4) {
                            // With retry enabled this update is dropped entirely: no state is
                            // emitted and retryCount keeps its value.
                            if (CastPlayer.this.isRetryEnabled()) {
                                return;
                            }
                            // Reload the media until the retry limit is reached, then report the error
                            if (CastPlayer.this.retryCount < CastPlayer.this.getMaxRetries()) {
                                CastPlayer.this.retryCount++;
                                // Returning here skips the reset at the end, so the count carries
                                // over to the next reason-4 update. Example: with a limit of 2,
                                // the first two reason-4 updates reload, and the third emits a
                                // FATAL error.
                                CastPlayer.this.reloadCurrentMedia();
                                return;
                            }
                            idle = new PlayerState.Idle(new PlayerState.Idle.IdleReason.Error(new CastError.CastDomainError(chromeCastMediaModel, idleReason, ErrorLevel.FATAL, ErrorAllocation.MEDIA_STATE)));
                        } else if (idleReason != null && idleReason.intValue() == 2) {
                            idle = new PlayerState.Idle(PlayerState.Idle.IdleReason.Ended.INSTANCE);
                        } else if (idleReason != null && idleReason.intValue() == 3) {
                            idle = new PlayerState.Idle(PlayerState.Idle.IdleReason.Cancelled.INSTANCE);
                        } else {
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
            // Any update that reaches this point resets the retry budget, including updates where
            // callback is null.
            CastPlayer.this.retryCount = 0;
        }
    };
    public final h_2.e_2 progressListener = new h_2.e_2() {
        @Override
        public final void a(long progress, long duration) {
            CastPlayer.handleProgress(CastPlayer.this, progress, duration);
        }
    };
    public final j_2<h_2.c> playbackResultListener = new j_2<h_2.c>() {
        @Override
        public final void a(h_2.c playbackResult) {
            CastPlayer.handlePlaybackResult(CastPlayer.this, playbackResult);
        }
    };
    public final j_2<h_2.c> warningListener = new j_2<h_2.c>() {
        @Override
        public final void a(h_2.c playbackResult) {
            CastPlayer.handleWarningResult(CastPlayer.this, playbackResult);
        }
    };
    public q_2 mediaStatus;
    public h_2 remoteMediaClient;
    public long lastPosition;
    public int retryCount;

    public CastPlayer(BackplaneRequest config, StringCallback crashSender, GsonSupplier gson, Callback callback) {
        this.config = config;
        this.crashSender = crashSender;
        this.gson = gson;
        this.callback = callback;
    }

    /**
     * Progress always goes to the callback, but it is saved as lastPosition only while the player
     * state is 2. That saved value is where reloadCurrentMedia resumes.
     */
    private static void handleProgress(CastPlayer player, long progress, long duration) {
        Callback callback = player.callback;
        if (callback != null) {
            callback.onProgress(progress, duration);
        }
        h_2 client = player.remoteMediaClient;
        Integer playerState = null;
        if (client != null) {
            playerState = Integer.valueOf(client.j());
        }
        if (playerState != null && playerState.intValue() == 2) {
            player.lastPosition = progress;
        }
    }

    /**
     * Refreshes the cached status after a track change. Listeners are told only when W2() passes
     * and a status is present.
     */
    private static void handlePlaybackResult(CastPlayer player, h_2.c mediaChannelResult) {
        Status status = mediaChannelResult.getStatus();
        if (status.W2()) {
            h_2 client = player.remoteMediaClient;
            player.setMediaStatus(client == null ? null : client.h());
            if (player.getMediaStatus() != null) {
                Callback callback = player.callback;
                if (callback != null) {
                    callback.onActiveTracksChanged();
                }
            }
        }
    }

    /**
     * Load failures are reported as WARNING-level Idle errors tagged START_CALL_BACK, carrying the
     * raw status code and the current media, which may be null.
     */
    private static void handleWarningResult(CastPlayer player, h_2.c mediaChannelResult) {
        Status status = mediaChannelResult.getStatus();
        int statusCode = status.S2();
        // Status codes 2103 and 2100 are not reported as warnings
        if (!status.W2() && statusCode != 2103 && statusCode != 2100) {
            Callback callback = player.callback;
            if (callback != null) {
                q_2 currentStatus = player.getMediaStatus();
                callback.onStateChanged(new PlayerState.Idle(new PlayerState.Idle.IdleReason.Error(new CastError.CastDomainError(
                        currentStatus != null ? MediaMappersKt.toChromeCastMediaModel(currentStatus) : null,
                        Integer.valueOf(statusCode), ErrorLevel.WARNING, ErrorAllocation.START_CALL_BACK))));
            }
        }
    }

    /**
     * The old client's listeners are removed before the field is replaced. Otherwise the previous
     * client would keep calling into this player. A null client detaches without attaching
     * anything.
     */
    public final void attachSession(h_2 client) {
        h_2 previousClient = this.remoteMediaClient;
        if (previousClient != null) {
            previousClient.L(this.sessionCallback);
        }
        h_2 progressClient = this.remoteMediaClient;
        if (progressClient != null) {
            progressClient.C(this.progressListener);
        }
        this.remoteMediaClient = client;
        // Takes the new client's status right away so reloadCurrentMedia has media even before the
        // first status callback.
        this.mediaStatus = client == null ? null : client.h();
        h_2 newClient = this.remoteMediaClient;
        if (newClient != null) {
            newClient.A(this.sessionCallback);
        }
        h_2 newProgressClient = this.remoteMediaClient;
        if (newProgressClient != null) {
            newProgressClient.c(this.progressListener, 1000L);
        }
    }

    /**
     * Sends a final progress and status snapshot before calling D(). The client field and its
     * listeners are left in place.
     */
    public final void detachSession() {
        h_2 client = this.remoteMediaClient;
        if (client != null) {
            Callback callback = this.callback;
            if (callback != null) {
                callback.onProgress(client.d(), client.k());
                callback.onMediaStatusUpdated(client.h());
            }
            client.D();
        }
    }

    public final q_2 getMediaStatus() {
        return this.mediaStatus;
    }

    /**
     * True only when the player state is 1 and the idle reason is 1, 2, 3 or 4. A missing client,
     * any other state, or any other reason gives false.
     */
    public final boolean isMediaActive() {
        h_2 client = this.remoteMediaClient;
        Integer playerState = client == null ? null : Integer.valueOf(client.j());
        if (playerState != null && playerState.intValue() == 1) {
            h_2 reasonClient = this.remoteMediaClient;
            Integer idleReason = reasonClient == null ? null : reasonClient.e();
            if ((idleReason != null && idleReason.intValue() == 1) || ((idleReason != null && idleReason.intValue() == 4) || ((idleReason != null && idleReason.intValue() == 2) || (idleReason != null && idleReason.intValue() == 3)))) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean isRetryEnabled() {
        return this.config.isRetryEnabled();
    }

    public final int getMaxRetries() {
        return this.config.getMaxRetries();
    }

    public final void loadIfPresent(MediaInfo mediaInfo, long position) {
        if (mediaInfo == null) {
            return;
        }
        loadMedia(mediaInfo, position);
    }

    /**
     * Logs the media as JSON through crashSender first. Any Throwable from serialising or sending
     * is caught, so the load below still runs.
     */
    public final void loadMedia(MediaInfo mediaInfo, long position) {
        try {
            kotlin.Result.Companion companion = kotlin.Result.Companion;
            this.crashSender.onValue("push to CC " + this.gson.get().r(mediaInfo) + ")");
        } catch (Throwable th) {
            kotlin.Result.Companion companion = kotlin.Result.Companion;
        }
        h_2 client = this.remoteMediaClient;
        if (client != null) {
            // Remembered even if playback never reaches state 2, so a reload before any pause
            // resumes from the requested start position.
            this.lastPosition = position;
            f.j.a.c.d.j_2.a loadOptions = new f.j.a.c.d.j_2.a();
            loadOptions.b(position);
            // Only the result of the load request is routed to the warning handler.
            client.s(mediaInfo, loadOptions.a()).f(this.warningListener);
        }
    }

    public final void play() {
        h_2 client = this.remoteMediaClient;
        if (client != null) {
            client.I();
        }
    }

    public final void pause() {
        h_2 client = this.remoteMediaClient;
        if (client != null) {
            client.K();
        }
    }

    public final void seekTo(long position) {
        h_2 client = this.remoteMediaClient;
        if (client != null) {
            p_2.a seekOptions = new p_2.a();
            seekOptions.d(0);
            seekOptions.c(position);
            client.G(seekOptions.a());
        }
    }

    public final void setActiveTracks(long[] activeTrackIds) {
        f.j.a.c.f.l.e_2<h_2.c> pendingResult;
        h_2 client = this.remoteMediaClient;
        // The result listener is attached only when the client returns a pending result.
        if (client != null && (pendingResult = client.H(activeTrackIds)) != null) {
            pendingResult.f(this.playbackResultListener);
        }
    }

    public final void setMediaStatus(q_2 mediaStatus) {
        this.mediaStatus = mediaStatus;
    }

    /**
     * Reloads whatever media the cached status holds, at lastPosition. It does nothing when there
     * is no status or the status has no media.
     */
    public final void reloadCurrentMedia() {
        q_2 status = this.mediaStatus;
        if (status != null) {
            loadIfPresent(status.a3(), this.lastPosition);
        }
    }

    public interface Callback {
        void onMediaStatusUpdated(q_2 mediaStatus);

        void onActiveTracksChanged();

        void onProgress(long progress, long duration);

        void onStateChanged(PlayerState playerState);
    }
}
