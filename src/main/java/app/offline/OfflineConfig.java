/*
 * Immutable value holder for the offline settings: the SDK connection config, two storage limits
 * and a flag. equals, hashCode and toString cover all four fields, so two configs with the same
 * values compare equal and hash alike. Equality of the nested config is delegated to
 * VirtuosoConfig.equals.
 */
package app.offline;

import java.util.Objects;

public final class OfflineConfig {

    public final VirtuosoConfig virtuosoConfig;
    public final int maximumStorage;
    public final int minimalHeadroom;
    public final boolean useDps;

    public OfflineConfig(VirtuosoConfig virtuosoConfig, int maximumStorage, int minimalHeadroom, boolean useDps) {
        this.virtuosoConfig = virtuosoConfig;
        this.maximumStorage = maximumStorage;
        this.minimalHeadroom = minimalHeadroom;
        this.useDps = useDps;
    }

    public final int getMaximumStorage()  {
        return this.maximumStorage;
    }

    public final int getMinimalHeadroom()  {
        return this.minimalHeadroom;
    }

    public final boolean isUseDps()  {
        return this.useDps;
    }

    public final VirtuosoConfig getVirtuosoConfig()  {
        return this.virtuosoConfig;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OfflineConfig)) {
            return false;
        }
        OfflineConfig config = (OfflineConfig) other;
        // Objects.equals lets two null virtuosoConfig values compare equal instead of throwing.
        return Objects.equals(this.virtuosoConfig, config.virtuosoConfig)
                && this.maximumStorage == config.maximumStorage
                && this.minimalHeadroom == config.minimalHeadroom
                && this.useDps == config.useDps;
    }

    @Override
    public int hashCode() {
        // Fields are folded in declaration order with multiplier 31, and a null virtuosoConfig
        // counts as 0. For example, a null config with storage 2, headroom 3 and useDps true gives
        // (0*31+2)*31 = 62, then (62+3)*31 = 2015, then 2015+1 = 2016.
        int result = ((this.virtuosoConfig != null ? this.virtuosoConfig.hashCode() : 0) * 31 + this.maximumStorage) * 31;
        result = (result + this.minimalHeadroom) * 31;
        return result + (this.useDps ? 1 : 0);
    }

    @Override
    public String toString() {
        return "OfflineConfig(virtuosoConfig=" + this.virtuosoConfig + ", maximumStorage=" + this.maximumStorage
                + ", minimalHeadroom=" + this.minimalHeadroom + ", useDps=" + this.useDps + ")";
    }
}
