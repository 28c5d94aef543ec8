/*
 * A value key pairing a track id with a language. Two keys are equal when both strings match, so
 * it can index hash maps and sets.
 */
package player.track.filter;

import kotlin.jvm.internal.Intrinsics;

public final class TrackKey {
    public final String trackId;
    public final String language;

    public TrackKey(String id, String lang) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(lang, "lang");
        this.trackId = id;
        this.language = lang;
    }

    public final String getTrackId() {
        return this.trackId;
    }

    public final String getLanguage() {
        return this.language;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof TrackKey) {
                TrackKey other = (TrackKey) o;
                if (Intrinsics.areEqual(this.trackId, other.trackId) && Intrinsics.areEqual(this.language, other.language)) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        String value = this.trackId;
        // Computed as 31 * trackId.hashCode() + language.hashCode(). For ("1", "en") that is 31*49
        // + 3241 = 4760, while ("en", "1") gives 100520, so field order matters.
        int result = (value != null ? value.hashCode() : 0) * 31;
        value = this.language;
        result += value != null ? value.hashCode() : 0;
        return result;
    }

    @Override
    public String toString() {
        // Prints, for example, Track(id=1, lang=en).
        return "Track(id=" + this.trackId + ", lang=" + this.language + ")";
    }
}
