package androidx.work;

/**
 * Stand-in for androidx.work's Constraints (work-runtime): the device state a request waits for
 * before it runs. WorkManager checks them.
 */
public final class Constraints {
    private final NetworkType requiredNetworkType;
    private final boolean requiresBatteryNotLow;

    Constraints(NetworkType requiredNetworkType, boolean requiresBatteryNotLow) {
        this.requiredNetworkType = requiredNetworkType;
        this.requiresBatteryNotLow = requiresBatteryNotLow;
    }

    public NetworkType getRequiredNetworkType() {
        return requiredNetworkType;
    }

    public boolean requiresBatteryNotLow() {
        return requiresBatteryNotLow;
    }

    public static final class Builder {
        private NetworkType requiredNetworkType = NetworkType.NOT_REQUIRED;
        private boolean requiresBatteryNotLow;

        public Builder setRequiredNetworkType(NetworkType networkType) {
            this.requiredNetworkType = networkType;
            return this;
        }

        public Builder setRequiresBatteryNotLow(boolean requiresBatteryNotLow) {
            this.requiresBatteryNotLow = requiresBatteryNotLow;
            return this;
        }

        public Constraints build() {
            return new Constraints(requiredNetworkType, requiresBatteryNotLow);
        }
    }
}
