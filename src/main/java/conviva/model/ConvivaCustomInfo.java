/*
 * Holds a fixed set of content metadata fields for one item, built once through the constructor
 * and read through getters or the public final fields. Value semantics come from equals and
 * hashCode, which walk the same eighteen fields in the same order, so two instances with matching
 * field values hash alike and can serve as the same set or map key. Only four string fields are
 * checked for null at construction. toString prints every field, and a null field shows as the
 * text null.
 */
package conviva.model;

import kotlin.jvm.internal.Intrinsics;

public final class ConvivaCustomInfo {
    /**
     * Boxed Boolean rather than boolean, so it has a third state, null, which hashCode counts as 0
     * and equals matches only against another null.
     */
    public final Boolean adult;
    public final String category;
    public final String channel;
    public final String contentId;
    public final String contentProvider;
    public final String contentProviderName;
    public final String contentType;
    public final String displayProvider;
    public final String displayProviderName;
    /**
     * The only primitive field: it seeds hashCode directly and is compared with == in equals, so
     * it can never be null.
     */
    public final int duration;
    public final String episodeName;
    public final String episodeNumber;
    public final String genre;
    public final String pinAge;
    public final String pinEntered;
    public final String season;
    public final String show;
    public final String vodType;

    /**
     * Only contentId, genre, category and episodeNumber go through Intrinsics.checkNotNullParameter; every other reference
     * field, adult included, is stored as given and may be null, and equals, hashCode and toString
     * all handle null there.
     */
    public ConvivaCustomInfo(int duration, Boolean adult, String contentId, String contentType, String genre, String pinAge, String vodType, String category, String episodeName, String episodeNumber, String season, String show, String contentProvider, String contentProviderName, String displayProvider, String displayProviderName, String channel, String pinEntered) {
        // These checks run before any field is assigned, so a null in one of the four checked
        // arguments throws and no instance is produced.
        Intrinsics.checkNotNullParameter(contentId, "contentId");
        Intrinsics.checkNotNullParameter(genre, "genre");
        Intrinsics.checkNotNullParameter(category, "category");
        Intrinsics.checkNotNullParameter(episodeNumber, "episodeNumber");
        this.duration = duration;
        this.adult = adult;
        this.contentId = contentId;
        this.contentType = contentType;
        this.genre = genre;
        this.pinAge = pinAge;
        this.vodType = vodType;
        this.category = category;
        this.episodeName = episodeName;
        this.episodeNumber = episodeNumber;
        this.season = season;
        this.show = show;
        this.contentProvider = contentProvider;
        this.contentProviderName = contentProviderName;
        this.displayProvider = displayProvider;
        this.displayProviderName = displayProviderName;
        this.channel = channel;
        this.pinEntered = pinEntered;
    }

    /**
     * The getters return the public final fields unchanged, so reading a field directly gives the
     * same value.
     */
    public final Boolean getAdult() {
        return this.adult;
    }

    public final String getCategory() {
        return this.category;
    }

    public final String getChannel() {
        return this.channel;
    }

    public final String getContentId() {
        return this.contentId;
    }

    public final String getContentProvider() {
        return this.contentProvider;
    }

    public final String getContentProviderName() {
        return this.contentProviderName;
    }

    public final String getContentType() {
        return this.contentType;
    }

    public final String getDisplayProvider() {
        return this.displayProvider;
    }

    public final String getDisplayProviderName() {
        return this.displayProviderName;
    }

    public final int getDuration() {
        return this.duration;
    }

    public final String getEpisodeName() {
        return this.episodeName;
    }

    public final String getEpisodeNumber() {
        return this.episodeNumber;
    }

    public final String getGenre() {
        return this.genre;
    }

    public final String getPinAge() {
        return this.pinAge;
    }

    public final String getPinEntered() {
        return this.pinEntered;
    }

    public final String getSeason() {
        return this.season;
    }

    public final String getShow() {
        return this.show;
    }

    public final String getVodType() {
        return this.vodType;
    }

    @Override
    public String toString() {
        // Fields appear in constructor order, not declaration order. String concatenation prints a
        // null field as null.
        return "ConvivaCustomInfo(duration=" + this.duration + ", adult=" + this.adult + ", contentId=" + this.contentId + ", contentType=" + this.contentType + ", genre=" + this.genre + ", pinAge=" + this.pinAge + ", vodType=" + this.vodType + ", category=" + this.category + ", episodeName=" + this.episodeName + ", episodeNumber=" + this.episodeNumber + ", season=" + this.season + ", show=" + this.show + ", contentProvider=" + this.contentProvider + ", contentProviderName=" + this.contentProviderName + ", displayProvider=" + this.displayProvider + ", displayProviderName=" + this.displayProviderName + ", channel=" + this.channel + ", pinEntered=" + this.pinEntered + ")";
    }

    @Override
    public int hashCode() {
        // Folds the fields with a multiplier of 31: start from duration times 31, then for each
        // later field add its hash (0 when null) and multiply by 31 again. Example: duration 2
        // gives 62, and adult Boolean.TRUE, whose hash is 1231, then gives (62 + 1231) * 31 =
        // 40083. Int overflow wraps around without error.
        int hash = this.duration * 31;
        Boolean adult = this.adult;
        int hash2 = (hash + (adult != null ? adult.hashCode() : 0)) * 31;
        String contentId = this.contentId;
        int hash3 = (hash2 + (contentId != null ? contentId.hashCode() : 0)) * 31;
        String contentType = this.contentType;
        int hash4 = (hash3 + (contentType != null ? contentType.hashCode() : 0)) * 31;
        String genre = this.genre;
        int hash5 = (hash4 + (genre != null ? genre.hashCode() : 0)) * 31;
        String pinAge = this.pinAge;
        int hash6 = (hash5 + (pinAge != null ? pinAge.hashCode() : 0)) * 31;
        String vodType = this.vodType;
        int hash7 = (hash6 + (vodType != null ? vodType.hashCode() : 0)) * 31;
        String category = this.category;
        int hash8 = (hash7 + (category != null ? category.hashCode() : 0)) * 31;
        String episodeName = this.episodeName;
        int hash9 = (hash8 + (episodeName != null ? episodeName.hashCode() : 0)) * 31;
        String episodeNumber = this.episodeNumber;
        int hash10 = (hash9 + (episodeNumber != null ? episodeNumber.hashCode() : 0)) * 31;
        String season = this.season;
        int hash11 = (hash10 + (season != null ? season.hashCode() : 0)) * 31;
        String show = this.show;
        int hash12 = (hash11 + (show != null ? show.hashCode() : 0)) * 31;
        String contentProvider = this.contentProvider;
        int hash13 = (hash12 + (contentProvider != null ? contentProvider.hashCode() : 0)) * 31;
        String contentProviderName = this.contentProviderName;
        int hash14 = (hash13 + (contentProviderName != null ? contentProviderName.hashCode() : 0)) * 31;
        String displayProvider = this.displayProvider;
        int hash15 = (hash14 + (displayProvider != null ? displayProvider.hashCode() : 0)) * 31;
        String displayProviderName = this.displayProviderName;
        int hash16 = (hash15 + (displayProviderName != null ? displayProviderName.hashCode() : 0)) * 31;
        String channel = this.channel;
        int hash17 = (hash16 + (channel != null ? channel.hashCode() : 0)) * 31;
        String pinEntered = this.pinEntered;
        // The last field is added without a trailing multiplication, so every field except
        // pinEntered is shifted by at least one factor of 31.
        return hash17 + (pinEntered != null ? pinEntered.hashCode() : 0);
    }

    @Override
    public boolean equals(Object obj) {
        // Same reference counts as equal at once, without comparing fields.
        if (this != obj) {
            // instanceof is false both for null and for any other type, and both cases fall
            // through to return false.
            if (obj instanceof ConvivaCustomInfo) {
                ConvivaCustomInfo convivaCustomInfo = (ConvivaCustomInfo) obj;
                // duration is a primitive int and is compared with ==; the other seventeen fields
                // are compared pairwise with Intrinsics.areEqual in the same order hashCode folds them.
                if (this.duration == convivaCustomInfo.duration && Intrinsics.areEqual(this.adult, convivaCustomInfo.adult) && Intrinsics.areEqual(this.contentId, convivaCustomInfo.contentId) && Intrinsics.areEqual(this.contentType, convivaCustomInfo.contentType) && Intrinsics.areEqual(this.genre, convivaCustomInfo.genre) && Intrinsics.areEqual(this.pinAge, convivaCustomInfo.pinAge) && Intrinsics.areEqual(this.vodType, convivaCustomInfo.vodType) && Intrinsics.areEqual(this.category, convivaCustomInfo.category) && Intrinsics.areEqual(this.episodeName, convivaCustomInfo.episodeName) && Intrinsics.areEqual(this.episodeNumber, convivaCustomInfo.episodeNumber) && Intrinsics.areEqual(this.season, convivaCustomInfo.season) && Intrinsics.areEqual(this.show, convivaCustomInfo.show) && Intrinsics.areEqual(this.contentProvider, convivaCustomInfo.contentProvider) && Intrinsics.areEqual(this.contentProviderName, convivaCustomInfo.contentProviderName) && Intrinsics.areEqual(this.displayProvider, convivaCustomInfo.displayProvider) && Intrinsics.areEqual(this.displayProviderName, convivaCustomInfo.displayProviderName) && Intrinsics.areEqual(this.channel, convivaCustomInfo.channel) && Intrinsics.areEqual(this.pinEntered, convivaCustomInfo.pinEntered)) {
                    // Reached only when all eighteen comparisons hold. && stops at the first
                    // mismatch, so later fields are not evaluated.
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }
}
