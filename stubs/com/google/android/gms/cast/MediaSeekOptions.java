// Stand-in for the Play services cast framework's MediaSeekOptions (play-services-cast-framework is
// not served; a cast receiver on the network is not rebuilt).
package com.google.android.gms.cast;

public class MediaSeekOptions {
    public static final int RESUME_STATE_PLAY = 1;
    public static final int RESUME_STATE_PAUSE = 2;

    private final long position;
    private final int resumeState;

    MediaSeekOptions(long position, int resumeState) {
        this.position = position;
        this.resumeState = resumeState;
    }

    public long getPosition() {
        return position;
    }

    public int getResumeState() {
        return resumeState;
    }

    public static class Builder {
        private long position;
        private int resumeState;

        public Builder setPosition(long position) {
            this.position = position;
            return this;
        }

        public Builder setResumeState(int resumeState) {
            this.resumeState = resumeState;
            return this;
        }

        public MediaSeekOptions build() {
            return new MediaSeekOptions(position, resumeState);
        }
    }
}
