// Stand-in for the Play services cast framework's MediaStatus (play-services-cast-framework is not
// served; a cast receiver on the network is not rebuilt). One snapshot of the receiver's media,
// made by the stand-in RemoteMediaClient.
package com.google.android.gms.cast;

import org.json.JSONObject;

public final class MediaStatus {
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_CANCELED = 2;

    private final MediaInfo mediaInfo;
    private final long[] activeTrackIds;
    private final JSONObject customData;

    public MediaStatus(MediaInfo mediaInfo, long[] activeTrackIds, JSONObject customData) {
        this.mediaInfo = mediaInfo;
        this.activeTrackIds = activeTrackIds;
        this.customData = customData;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public long[] getActiveTrackIds() {
        return activeTrackIds;
    }

    public JSONObject getCustomData() {
        return customData;
    }
}
