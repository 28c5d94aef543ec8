// Stand-in for the Play services cast framework's CastOptions (play-services-cast-framework is not
// served; a cast receiver on the network is not rebuilt).
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.media.CastMediaOptions;

public class CastOptions {
    public final String receiverApplicationId;
    public final LaunchOptions launchOptions;
    public final boolean stopReceiverApplicationWhenEndingSession;
    public final CastMediaOptions castMediaOptions;

    CastOptions(Builder builder) {
        this.receiverApplicationId = builder.receiverApplicationId;
        this.launchOptions = builder.launchOptions;
        this.stopReceiverApplicationWhenEndingSession = builder.stopReceiverApplicationWhenEndingSession;
        this.castMediaOptions = builder.castMediaOptions;
    }

    public static final class Builder {
        private String receiverApplicationId;
        private LaunchOptions launchOptions;
        private boolean stopReceiverApplicationWhenEndingSession;
        private CastMediaOptions castMediaOptions;

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            this.receiverApplicationId = receiverApplicationId;
            return this;
        }

        public Builder setLaunchOptions(LaunchOptions launchOptions) {
            this.launchOptions = launchOptions;
            return this;
        }

        public Builder setStopReceiverApplicationWhenEndingSession(boolean stop) {
            this.stopReceiverApplicationWhenEndingSession = stop;
            return this;
        }

        public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
            this.castMediaOptions = castMediaOptions;
            return this;
        }

        public CastOptions build() {
            return new CastOptions(this);
        }
    }
}
