package conviva.model;

import m.u.d.j_2;

public final class ConvivaSettingsInfo {
    public final String convivaKey;
    public final String convivaUrl;

    /**
     * Both parameters go through j_2.f before they are stored.
     */
    public ConvivaSettingsInfo(String convivaKey, String convivaUrl) {
        j_2.f(convivaKey, "convivaKey");
        j_2.f(convivaUrl, "convivaUrl");
        this.convivaKey = convivaKey;
        this.convivaUrl = convivaUrl;
    }

    public final String getConvivaKey() {
        return this.convivaKey;
    }

    public final String getConvivaUrl() {
        return this.convivaUrl;
    }

    /**
     * Computed as keyHash * 31 + urlHash; for example, key "a" (hash 97) with a null url gives 97
     * * 31 = 3007.
     */
    @Override
    public int hashCode() {
        String convivaKey = this.convivaKey;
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
        if (this != obj) {
            if (obj instanceof ConvivaSettingsInfo) {
                ConvivaSettingsInfo convivaSettingsInfo = (ConvivaSettingsInfo) obj;
                if (j_2.a(this.convivaKey, convivaSettingsInfo.convivaKey) && j_2.a(this.convivaUrl, convivaSettingsInfo.convivaUrl)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }
}
