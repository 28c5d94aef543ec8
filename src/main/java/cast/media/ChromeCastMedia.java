/*
 * Holds a snapshot of the media loaded on a cast receiver: a content id that must be present, plus
 * optional duration, stream type, active track ids, track list, descriptive metadata and two
 * custom JSON objects. Every field is final and set once by the constructor, which stores the
 * given references. The track list and id array are therefore shared with the caller rather than
 * copied. equals, hashCode and toString cover all eight fields in declaration order. contentId,
 * activeMediaTrackIds and mediaStatusCustomData have no getter and are read through their public
 * fields.
 */
package cast.media;

import java.util.Arrays;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public final class ChromeCastMedia {
    @NotNull
    public final String contentId;
    /**
     * A boxed Long, so it can be null as well as zero.
     */
    @Nullable
    public final Long duration;
    @Nullable
    public final StreamType streamType;
    @Nullable
    public final long[] activeMediaTrackIds;
    @Nullable
    public final List<ChromeCastMediaTrack> mediaTracks;
    @Nullable
    public final ChromeCastMediaData mediaData;
    @Nullable
    public final JSONObject mediaInfoCustomData;
    @Nullable
    public final JSONObject mediaStatusCustomData;

    public ChromeCastMedia(
            @NotNull String contentId,
            @Nullable Long duration,
            @Nullable StreamType streamType,
            @Nullable long[] activeMediaTrackIds,
            @Nullable List<ChromeCastMediaTrack> mediaTracks,
            @Nullable ChromeCastMediaData mediaData,
            @Nullable JSONObject mediaInfoCustomData,
            @Nullable JSONObject mediaStatusCustomData
    ) {

        this.contentId = contentId;
        this.duration = duration;
        this.streamType = streamType;
        this.activeMediaTrackIds = activeMediaTrackIds;
        this.mediaTracks = mediaTracks;
        this.mediaData = mediaData;
        this.mediaInfoCustomData = mediaInfoCustomData;
        this.mediaStatusCustomData = mediaStatusCustomData;
    }


    @Nullable
    public final Long getDuration() {
        return this.duration;
    }

    @Nullable
    public final StreamType getStreamType() {
        return this.streamType;
    }


    @Nullable
    public final List<ChromeCastMediaTrack> getMediaTracks() {
        return this.mediaTracks;
    }


    @Nullable
    public final ChromeCastMediaData getMediaData() {
        return this.mediaData;
    }

    @Nullable
    public final JSONObject getMediaInfoCustomData() {
        return this.mediaInfoCustomData;
    }

    @NotNull
    @Override
    public String toString() {
        // Arrays.toString prints the id values, for example [1, 2], rather than the array's
        // identity string.
        return "ChromeCastMedia(contentId=" + contentId + ", duration=" + duration + ", streamType=" + streamType + ", activeMediaTrackIds=" + Arrays.toString(activeMediaTrackIds) + ", mediaTracks=" + mediaTracks + ", mediaData=" + mediaData + ", mediaInfoCustomData=" + mediaInfoCustomData + ", mediaStatusCustomData=" + mediaStatusCustomData + ")";
    }

    @Override
    public int hashCode() {
        // Each step multiplies the running result by 31 and adds the next field's hash, using 0
        // for null. With all optional fields null, contentId's hash ends up multiplied by 31 seven
        // times, and int overflow wraps around.
        int result = contentId != null ? contentId.hashCode() : 0;
        Long long1 = duration;
        result = result * 31 + (long1 != null ? long1.hashCode() : 0);
        StreamType streamType2 = streamType;
        result = result * 31 + (streamType2 != null ? streamType2.hashCode() : 0);
        long[] longVar = this.activeMediaTrackIds;
        // Arrays.hashCode mixes in each element value, because an array's own hashCode depends
        // only on its identity; a null array adds 0.
        result = result * 31 + (longVar != null ? Arrays.hashCode(longVar) : 0);
        List<ChromeCastMediaTrack> list = this.mediaTracks;
        // The list hash is built from each track's hashCode, which includes the mutable selected
        // flag, so calling setSelected on a contained track changes this media's hash.
        result = result * 31 + (list != null ? list.hashCode() : 0);
        ChromeCastMediaData mediaData2 = mediaData;
        result = result * 31 + (mediaData2 != null ? mediaData2.hashCode() : 0);
        JSONObject json = this.mediaInfoCustomData;
        result = result * 31 + (json != null ? json.hashCode() : 0);
        JSONObject json2 = this.mediaStatusCustomData;
        result = result * 31 + (json2 != null ? json2.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) { return true; }
        if (!(obj instanceof ChromeCastMedia)) { return false; } ChromeCastMedia it = (ChromeCastMedia)obj;
        return Intrinsics.areEqual(this.contentId, it.contentId) && Intrinsics.areEqual(this.duration, it.duration) && Intrinsics.areEqual(this.streamType, it.streamType) && Intrinsics.areEqual(this.activeMediaTrackIds, it.activeMediaTrackIds) && Intrinsics.areEqual(this.mediaTracks, it.mediaTracks) && Intrinsics.areEqual(this.mediaData, it.mediaData) && Intrinsics.areEqual(this.mediaInfoCustomData, it.mediaInfoCustomData) && Intrinsics.areEqual(this.mediaStatusCustomData, it.mediaStatusCustomData);
    }


}
