/*
 * Immutable value holder for the download SDK's connection settings: a backplane URL, an app
 * signature, an app key and a user id. equals and hashCode cover all four strings, and each may be
 * null. OfflineConfig's equals and hashCode delegate to these methods for its nested config.
 */
package app.offline;

import java.util.Objects;

public final class VirtuosoConfig {
    public final String backplaneUrl;
    public final String appSignature;
    public final String appKey;
    public final String userId;

    public VirtuosoConfig(String backplaneUrl, String appSignature, String appKey, String userId) {
        this.backplaneUrl = backplaneUrl;
        this.appSignature = appSignature;
        this.appKey = appKey;
        this.userId = userId;
    }

    public final String getAppKey()  {
        return this.appKey;
    }

    public final String getAppSignature()  {
        return this.appSignature;
    }

    public final String getBackplaneUrl()  {
        return this.backplaneUrl;
    }

    public final String getUserId()  {
        return this.userId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VirtuosoConfig)) {
            return false;
        }
        VirtuosoConfig config = (VirtuosoConfig) other;
        // Objects.equals makes two null values in the same field compare equal.
        return Objects.equals(this.backplaneUrl, config.backplaneUrl)
                && Objects.equals(this.appSignature, config.appSignature)
                && Objects.equals(this.appKey, config.appKey)
                && Objects.equals(this.userId, config.userId);
    }

    @Override
    public int hashCode() {
        // Null fields count as 0 in the 31-multiplier chain, so a config with all four fields null
        // hashes to 0.
        int result = (this.backplaneUrl != null ? this.backplaneUrl.hashCode() : 0) * 31;
        result = (result + (this.appSignature != null ? this.appSignature.hashCode() : 0)) * 31;
        result = (result + (this.appKey != null ? this.appKey.hashCode() : 0)) * 31;
        return result + (this.userId != null ? this.userId.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Prints every field as is, including appKey and appSignature, so logging this object
        // writes them out.
        return "VirtuosoConfig(backplaneUrl=" + this.backplaneUrl + ", appSignature=" + this.appSignature
                + ", appKey=" + this.appKey + ", userId=" + this.userId + ")";
    }
}
