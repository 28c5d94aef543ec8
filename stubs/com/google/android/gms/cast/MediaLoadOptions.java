// Stand-in for the Play services cast framework's MediaLoadOptions (play-services-cast-framework is
// not served; a cast receiver on the network is not rebuilt).
package com.google.android.gms.cast;

public class MediaLoadOptions {
    private final long playPosition;

    MediaLoadOptions(long playPosition) {
        this.playPosition = playPosition;
    }

    public long getPlayPosition() {
        return playPosition;
    }

    public static class Builder {
        private long playPosition;

        public Builder setPlayPosition(long playPosition) {
            this.playPosition = playPosition;
            return this;
        }

        public MediaLoadOptions build() {
            return new MediaLoadOptions(playPosition);
        }
    }
}
