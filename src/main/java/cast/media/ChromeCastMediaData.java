/*
 * Holds descriptive metadata for a piece of cast media: titles, studio, season and episode
 * numbers, an image list, an age rating and a kind of GENERIC, MOVIE or TV_SHOW. Every field is
 * optional and final. Besides the full constructor, a mask-driven constructor nulls out chosen
 * arguments. A no-argument constructor routes through the mask-driven one to build an empty
 * instance. equals, hashCode and toString cover all nine fields in declaration order.
 */
package cast.media;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ChromeCastMediaData{

    @Nullable
    public final String title;
    @Nullable
    public final String studio;
    @Nullable
    public final String subTitle;
    @Nullable
    public final String seriesTitle;
    @Nullable
    public final Long seasonNumber;
    @Nullable
    public final Long episodeNumber;
    @Nullable
    public final List<String> images;
    @Nullable
    public final String ageRating;
    @Nullable
    public final MediaDataType type;

    /**
     * Arguments, including the images list, are stored as given, without copying or validation.
     */
    public ChromeCastMediaData(@Nullable String title,
                               @Nullable String studio,
                               @Nullable String subTitle,
                               @Nullable String seriesTitle,
                               @Nullable Long seasonNumber,
                               @Nullable Long episodeNumber,
                               @Nullable List<String> images,
                               @Nullable String ageRating,
                               @Nullable MediaDataType type
    ){

        this.title = title;
        this.studio = studio;
        this.subTitle = subTitle;
        this.seriesTitle = seriesTitle;
        this.seasonNumber = seasonNumber;
        this.episodeNumber = episodeNumber;
        this.images = images;
        this.ageRating = ageRating;
        this.type = type;
    }

    // Each set bit in the mask replaces the matching argument with null.
    public ChromeCastMediaData(String title, String studio, String subTitle, String seriesTitle, Long seasonNumber, Long episodeNumber, List images, String ageRating, ChromeCastMediaData.MediaDataType type, int mask, DefaultConstructorMarker marker) {
        // Bits map to parameters in order, from 1 for title up to 256 for type. For example, mask
        // 5 sets bits 1 and 4, so title and subTitle become null while the other seven arguments
        // are kept.
        this((mask & 1) != 0 ? null : title, (mask & 2) != 0 ? null : studio, (mask & 4) != 0 ? null : subTitle, (mask & 8) != 0 ? null : seriesTitle, (mask & 16) != 0 ? null : seasonNumber, (mask & 32) != 0 ? null : episodeNumber, (mask & 64) != 0 ? null : images, (mask & 128) != 0 ? null : ageRating, (mask & 256) != 0 ? null : type);
    }

    public ChromeCastMediaData() {
        // 511 is nine set bits, so every field is nulled; since all arguments are already null,
        // the result matches calling the full constructor with nulls.
        this(null, null, null, null, null, null, null, null, null, 511, null);
    }

    /**
     * Getters exist only for title, studio, episode and season numbers and series title; the other
     * fields are read through their public fields.
     */
    @Nullable
    public final String getTitle(){
        return this.title;
    }

    @Nullable
    public final String getStudio(){
        return this.studio;
    }

    @Nullable
    public final Long getEpisodeNumber(){
        return this.episodeNumber;
    }

    @Nullable
    public final Long getSeasonNumber(){
        return this.seasonNumber;
    }

    @Nullable
    public final String getSeriesTitle(){
        return this.seriesTitle;
    }

    @NotNull
    public String toString() {
        return "ChromeCastMediaData(title=" + this.title + ", studio=" + this.studio + ", subTitle=" + this.subTitle + ", seriesTitle=" + this.seriesTitle + ", seasonNumber=" + this.seasonNumber + ", episodeNumber=" + this.episodeNumber + ", images=" + this.images + ", ageRating=" + this.ageRating + ", type=" + this.type + ")";
    }


    public int hashCode() {
        // An instance with all nine fields null hashes to 0, as does the one built by the
        // no-argument constructor.
        int result = this.title != null ? this.title.hashCode() : 0;
        result = result * 31 + (this.studio != null ? this.studio.hashCode() : 0);
        result = result * 31 + (this.subTitle != null ? this.subTitle.hashCode() : 0);
        result = result * 31 + (this.seriesTitle != null ? this.seriesTitle.hashCode() : 0);
        result = result * 31 + (this.seasonNumber != null ? this.seasonNumber.hashCode() : 0);
        result = result * 31 + (this.episodeNumber != null ? this.episodeNumber.hashCode() : 0);
        result = result * 31 + (this.images != null ? this.images.hashCode() : 0);
        result = result * 31 + (this.ageRating != null ? this.ageRating.hashCode() : 0);
        result = result * 31 + (this.type != null ? this.type.hashCode() : 0);
        return result;
    }

    public boolean equals(@Nullable Object obj) {
        // Identity short-circuits to true. Otherwise the object must be a ChromeCastMediaData
        // whose nine fields all match under null-safe comparison, and any other case falls through
        // to false.
        if (this != obj) {
            if (obj instanceof ChromeCastMediaData) {
                ChromeCastMediaData other = (ChromeCastMediaData)obj;
                if (Intrinsics.areEqual(this.title, other.title) && Intrinsics.areEqual(this.studio, other.studio) && Intrinsics.areEqual(this.subTitle, other.subTitle) && Intrinsics.areEqual(this.seriesTitle, other.seriesTitle) && Intrinsics.areEqual(this.seasonNumber, other.seasonNumber) && Intrinsics.areEqual(this.episodeNumber, other.episodeNumber) && Intrinsics.areEqual(this.images, other.images) && Intrinsics.areEqual(this.ageRating, other.ageRating) && Intrinsics.areEqual(this.type, other.type)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }


    /**
     * Kind of media the metadata describes.
     */
    public enum MediaDataType{
        GENERIC,
        MOVIE,
        TV_SHOW
    }
}
