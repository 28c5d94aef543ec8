// Stand-in for the Play services cast framework's RemoteMediaClient (play-services-cast-framework
// is not served; a cast receiver on the network is not rebuilt). Keeps the loaded media, its
// position, player state and active tracks as the calls set them, and tells the callbacks and
// progress listeners of each change.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {
    private final List<Callback> callbacks = new ArrayList<>();
    private final List<ProgressListener> progressListeners = new ArrayList<>();
    private MediaStatus mediaStatus;
    private int playerState;
    private int idleReason;
    private long position;

    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    public int getPlayerState() {
        return playerState;
    }

    public int getIdleReason() {
        return idleReason;
    }

    public long getApproximateStreamPosition() {
        return position;
    }

    public long getStreamDuration() {
        return mediaStatus == null ? 0 : mediaStatus.getMediaInfo().getStreamDuration();
    }

    public void registerCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public boolean addProgressListener(ProgressListener listener, long updateIntervalMs) {
        return progressListeners.add(listener);
    }

    public void removeProgressListener(ProgressListener listener) {
        progressListeners.remove(listener);
    }

    public PendingResult<MediaChannelResult> load(MediaInfo mediaInfo, MediaLoadOptions options) {
        mediaStatus = new MediaStatus(mediaInfo, null, null);
        position = options.getPlayPosition();
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onMetadataUpdated();
        }
        setPlayerState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
        return result(CommonStatusCodes.SUCCESS);
    }

    public PendingResult<MediaChannelResult> togglePlayback() {
        int state = playerState == MediaStatus.PLAYER_STATE_PLAYING ? MediaStatus.PLAYER_STATE_PAUSED : MediaStatus.PLAYER_STATE_PLAYING;
        return setPlayerState(state, MediaStatus.IDLE_REASON_NONE);
    }

    public PendingResult<MediaChannelResult> stop() {
        return setPlayerState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
    }

    public PendingResult<MediaChannelResult> requestStatus() {
        return setPlayerState(playerState, idleReason);
    }

    public PendingResult<MediaChannelResult> seek(MediaSeekOptions options) {
        if (mediaStatus == null) {
            return result(CommonStatusCodes.CANCELED);
        }
        position = options.getPosition();
        for (ProgressListener listener : new ArrayList<>(progressListeners)) {
            listener.onProgressUpdated(position, getStreamDuration());
        }
        if (options.getResumeState() == MediaSeekOptions.RESUME_STATE_PLAY) {
            return setPlayerState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
        }
        if (options.getResumeState() == MediaSeekOptions.RESUME_STATE_PAUSE) {
            return setPlayerState(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
        }
        return setPlayerState(playerState, idleReason);
    }

    public PendingResult<MediaChannelResult> setActiveMediaTracks(long[] trackIds) {
        if (mediaStatus == null) {
            return result(CommonStatusCodes.CANCELED);
        }
        mediaStatus = new MediaStatus(mediaStatus.getMediaInfo(), trackIds, mediaStatus.getCustomData());
        return setPlayerState(playerState, idleReason);
    }

    private PendingResult<MediaChannelResult> setPlayerState(int state, int reason) {
        if (mediaStatus == null) {
            return result(CommonStatusCodes.CANCELED);
        }
        playerState = state;
        idleReason = reason;
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onStatusUpdated();
        }
        return result(CommonStatusCodes.SUCCESS);
    }

    private static PendingResult<MediaChannelResult> result(int statusCode) {
        Status status = new Status(statusCode);
        return new PendingResult<>(() -> status);
    }

    public abstract static class Callback {
        public void onAdBreakStatusUpdated() {
        }

        public void onMetadataUpdated() {
        }

        public void onPreloadStatusUpdated() {
        }

        public void onQueueStatusUpdated() {
        }

        public void onSendingRemoteMediaRequest() {
        }

        public void onStatusUpdated() {
        }
    }

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    public interface MediaChannelResult extends Result {
    }
}
