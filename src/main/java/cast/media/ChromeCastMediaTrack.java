/*
 * Describes one media track: a numeric id, content type, kind of track, display name, language,
 * and four flags for selection, hard of hearing, audio description and ad-break use. All fields
 * are final except selected, which setSelected can flip after construction. A track's equals
 * result and hashCode can therefore change over its lifetime. equals, hashCode and toString cover
 * all nine fields in declaration order.
 */
package cast.media;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ChromeCastMediaTrack {
    public final int id;
    @Nullable
    public final String contentType;
    @Nullable
    public final TrackType trackType;
    @Nullable
    public final String name;
    @Nullable
    public final String language;
    /**
     * The only mutable field. Because equals and hashCode read it, a track must not be changed
     * while it is held in a hash-based set or used as a map key.
     */
    public boolean selected;
    public final boolean hardOfHearing;
    public final boolean audioDescription;
    public final boolean adBreakTrack;

    /**
     * Parameters named isSelected, isHardOfHearing and isAdBreakTrack fill the fields without the
     * is prefix; nothing is validated or defaulted.
     */
    public ChromeCastMediaTrack(
            int id,
            @Nullable String contentType,
            @Nullable TrackType trackType,
            @Nullable String name,
            @Nullable String language,
            boolean isSelected,
            boolean isHardOfHearing,
            boolean audioDescription,
            boolean isAdBreakTrack
    ) {
        this.id = id;
        this.contentType = contentType;
        this.trackType = trackType;
        this.name = name;
        this.language = language;
        this.selected = isSelected;
        this.hardOfHearing = isHardOfHearing;
        this.audioDescription = audioDescription;
        this.adBreakTrack = isAdBreakTrack;
    }

    public final int getId() {
        return this.id;
    }

    @Nullable
    public final String getLanguage() {
        return this.language;
    }

    @Nullable
    public final String getName() {
        return this.name;
    }

    @Nullable
    public final TrackType getTrackType() {
        return this.trackType;
    }

    public final boolean isAdBreakTrack() {
        return this.adBreakTrack;
    }

    @NotNull
    @Override
    public String toString() {
        // Labels every flag with an is prefix, for example isSelected and isAudioDescription,
        // unlike the field names.
        return "ChromeCastMediaTrack(id=" + id + ", contentType=" + contentType + ", trackType=" + trackType + ", name=" + name + ", language=" + language + ", isSelected=" + selected + ", isHardOfHearing=" + hardOfHearing + ", isAudioDescription=" + audioDescription + ", isAdBreakTrack=" + adBreakTrack + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (!(obj instanceof ChromeCastMediaTrack)) { return false; } ChromeCastMediaTrack it = (ChromeCastMediaTrack)obj;
        return this.id == it.id && Intrinsics.areEqual(this.contentType, it.contentType) && Intrinsics.areEqual(this.trackType, it.trackType) && Intrinsics.areEqual(this.name, it.name) && Intrinsics.areEqual(this.language, it.language) && this.selected == it.selected && this.hardOfHearing == it.hardOfHearing && this.audioDescription == it.audioDescription && this.adBreakTrack == it.adBreakTrack;
    }

    public final boolean isAudioDescription() {
        return this.audioDescription;
    }

    public final boolean isHardOfHearing() {
        return this.hardOfHearing;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    public int hashCode() {
        int result = id;
        String contentTypeStr = this.contentType;
        result = result * 31 + (contentTypeStr != null ? contentTypeStr.hashCode() : 0);
        TrackType track = trackType;
        result = result * 31 + (track != null ? track.hashCode() : 0);
        String nameString = this.name;
        result = result * 31 + (nameString != null ? nameString.hashCode() : 0);
        String language = this.language;
        result = result * 31 + (language != null ? language.hashCode() : 0);
        // Each flag adds 1 when true and 0 when false. Example: with id 0, all strings and
        // trackType null, and only selected true, the result is 1 after the selected step, then
        // 31, 961 and finally 29791.
        int flag = selected ? 1 : 0;
        result = result * 31 + (flag != 0 ? 1 : 0);
        flag = hardOfHearing ? 1 : 0;
        result = result * 31 + (flag != 0 ? 1 : 0);
        flag = audioDescription ? 1 : 0;
        result = result * 31 + (flag != 0 ? 1 : 0);
        flag = adBreakTrack ? 1 : 0;
        result = result * 31 + (flag != 0 ? 1 : 0);
        return result;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Kind of content a track carries, with UNKNOWN as a separate value beside video, audio and
     * text.
     */
    public enum TrackType {
        UNKNOWN,
        VIDEO,
        AUDIO,
        TEXT
    }
}
