package com.google.android.exoplayer2;

import android.net.Uri;

/** Stand-in for ExoPlayer 2.14.1's MediaItem: the uri to play and its live playback speed range. */
public final class MediaItem {
    public final PlaybackProperties playbackProperties;
    public final LiveConfiguration liveConfiguration;

    private MediaItem(PlaybackProperties playbackProperties, LiveConfiguration liveConfiguration) {
        this.playbackProperties = playbackProperties;
        this.liveConfiguration = liveConfiguration;
    }

    public static final class PlaybackProperties {
        public final Uri uri;

        private PlaybackProperties(Uri uri) {
            this.uri = uri;
        }
    }

    public static final class LiveConfiguration {
        public final float minPlaybackSpeed;
        public final float maxPlaybackSpeed;

        private LiveConfiguration(float minPlaybackSpeed, float maxPlaybackSpeed) {
            this.minPlaybackSpeed = minPlaybackSpeed;
            this.maxPlaybackSpeed = maxPlaybackSpeed;
        }
    }

    public static final class Builder {
        private Uri uri;
        private float liveMinPlaybackSpeed = -Float.MAX_VALUE;
        private float liveMaxPlaybackSpeed = -Float.MAX_VALUE;

        public Builder setUri(String uri) {
            this.uri = uri == null ? null : Uri.parse(uri);
            return this;
        }

        public Builder setLiveMaxPlaybackSpeed(float liveMaxPlaybackSpeed) {
            this.liveMaxPlaybackSpeed = liveMaxPlaybackSpeed;
            return this;
        }

        public Builder setLiveMinPlaybackSpeed(float liveMinPlaybackSpeed) {
            this.liveMinPlaybackSpeed = liveMinPlaybackSpeed;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(uri == null ? null : new PlaybackProperties(uri),
                    new LiveConfiguration(liveMinPlaybackSpeed, liveMaxPlaybackSpeed));
        }
    }
}
