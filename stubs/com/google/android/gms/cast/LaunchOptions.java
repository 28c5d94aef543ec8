// Stand-in for the Play services cast framework's LaunchOptions (play-services-cast-framework is
// not served; a cast receiver on the network is not rebuilt).
package com.google.android.gms.cast;

public class LaunchOptions {
    public final boolean relaunchIfRunning;

    LaunchOptions(boolean relaunchIfRunning) {
        this.relaunchIfRunning = relaunchIfRunning;
    }

    public static final class Builder {
        private boolean relaunchIfRunning;

        public Builder setRelaunchIfRunning(boolean relaunchIfRunning) {
            this.relaunchIfRunning = relaunchIfRunning;
            return this;
        }

        public LaunchOptions build() {
            return new LaunchOptions(relaunchIfRunning);
        }
    }
}
