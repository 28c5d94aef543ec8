/*
 * Holds a key and URL pair as an immutable value whose equality and hash depend on both strings,
 * neither of which may be null at construction.
 */
package conviva.model;

import kotlin.jvm.internal.Intrinsics;

public final class ConvivaSettingsInfo {
    public final String convivaKey;
    public final String convivaUrl;

    /**
     * Both parameters go through Intrinsics.checkNotNullParameter before they are stored.
     */
    public ConvivaSettingsInfo(String convivaKey, String convivaUrl) {
        Intrinsics.checkNotNullParameter(convivaKey, "convivaKey");
        Intrinsics.checkNotNullParameter(convivaUrl, "convivaUrl");
        this.convivaKey = convivaKey;
        this.convivaUrl = convivaUrl;
    }

    public final String getConvivaKey() {
        return this.convivaKey;
    }

    public final String getConvivaUrl() {
        return this.convivaUrl;
    }

    @Override
    public int hashCode() {
        String convivaKey = this.convivaKey;
        // Holds convivaUrl's hash, or 0 when it is null. The result is hash(convivaKey) * 31 plus
        // that value, so swapping the key and the URL generally changes the hash.
        int zero = 0;
        int hash = (convivaKey != null ? convivaKey.hashCode() : 0) * 31;
        String convivaUrl = this.convivaUrl;
        if (convivaUrl != null) {
            zero = convivaUrl.hashCode();
        }
        return hash + zero;
    }

    @Override
    public String toString() {
        return "ConvivaSettingsInfo(convivaKey=" + this.convivaKey + ", convivaUrl=" + this.convivaUrl + ")";
    }

    @Override
    public boolean equals(Object obj) {
        // Same reference counts as equal at once. Otherwise the other object must be a
        // ConvivaSettingsInfo and both strings must match.
        if (this != obj) {
            if (obj instanceof ConvivaSettingsInfo) {
                ConvivaSettingsInfo convivaSettingsInfo = (ConvivaSettingsInfo) obj;
                if (Intrinsics.areEqual(this.convivaKey, convivaSettingsInfo.convivaKey) && Intrinsics.areEqual(this.convivaUrl, convivaSettingsInfo.convivaUrl)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }
}
