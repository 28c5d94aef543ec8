// Stand-in for the Play services cast framework's NotificationOptions (play-services-cast-framework
// is not served).
package com.google.android.gms.cast.framework.media;

import java.util.List;

public class NotificationOptions {
    public final String targetActivityClassName;
    public final int smallIconDrawableResId;
    public final List<String> actions;
    public final int[] compatActionIndices;

    NotificationOptions(Builder builder) {
        this.targetActivityClassName = builder.targetActivityClassName;
        this.smallIconDrawableResId = builder.smallIconDrawableResId;
        this.actions = builder.actions;
        this.compatActionIndices = builder.compatActionIndices;
    }

    public static final class Builder {
        private String targetActivityClassName;
        private int smallIconDrawableResId;
        private List<String> actions;
        private int[] compatActionIndices;

        public Builder setTargetActivityClassName(String className) {
            this.targetActivityClassName = className;
            return this;
        }

        public Builder setSmallIconDrawableResId(int resId) {
            this.smallIconDrawableResId = resId;
            return this;
        }

        public Builder setActions(List<String> actions, int[] compatActionIndices) {
            this.actions = actions;
            this.compatActionIndices = compatActionIndices;
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions(this);
        }
    }
}
