/*
 * Describes a request to cast content, and CafRequest is its one concrete form. A CafRequest
 * carries the content id, whether the stream is live or buffered, and a JSON object of custom
 * data. The fields are final and can be read directly or through getters. equals, hashCode and
 * toString cover the same three fields in the same order.
 */
package cast.media;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public abstract class CastRequest{

    public CastRequest(){}

    /**
     * The marker argument is unused and may be null; this constructor only forwards to the
     * no-argument one.
     */
    public CastRequest(DefaultConstructorMarker marker) {
        this();
    }

    /**
     * Cast application framework (CAF) cast request.
     *
     * @property contentId cast peer content id
     * @property streamType stream type (live or buffered)
     * @property customData custom data of the request
     */
    public static final class CafRequest extends CastRequest{

        @NotNull
        public final String contentId;
        @NotNull
        public final StreamType streamType;
        @NotNull
        public final JSONObject customData;

        public CafRequest(
                @NotNull String contentId,
                @NotNull StreamType streamType,
                @NotNull JSONObject customData
        ) {
            this.contentId = contentId;
            this.streamType = streamType;
            this.customData = customData;
        }

        @NotNull
        public final String getContentId() {
            return this.contentId;
        }

        @NotNull
        public final JSONObject getCustomData() {
            return this.customData;
        }

        @NotNull
        public final StreamType getStreamType() {
            return this.streamType;
        }

        @NotNull
        @Override
        public String toString() {
            return "Caf(contentId=" + contentId + ", streamType=" + streamType + ", customData=" + customData +')';
        }

        @Override
        public int hashCode() {
            // Example: if contentId hashes to h and streamType is null, the result after two steps
            // is h * 31. customData's hash is then added after another multiply by 31.
            int result = contentId != null ? contentId.hashCode() : 0;
            StreamType streamType2 = streamType;
            result = result * 31 + (streamType2 != null ? streamType2.hashCode() : 0);
            JSONObject json = customData;
            result = result * 31 + (json != null ? json.hashCode() : 0);
            return result;
        }

        @Override
        public boolean equals(@Nullable Object that) {
            if (this == that) { return true; }
            if (!(that instanceof CafRequest)) { return false; } CafRequest it = (CafRequest)that;
            return Intrinsics.areEqual(this.contentId, it.contentId) && Intrinsics.areEqual(this.streamType, it.streamType) && Intrinsics.areEqual(this.customData, it.customData);
        }


    }

}
