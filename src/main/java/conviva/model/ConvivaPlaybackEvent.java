/*
 * Carries the seven fields that describe one playback event as an immutable value with no null
 * checks, so any field, the event name included, may be null. equals, hashCode and toString treat
 * all seven fields in constructor order. The extension in ConvivaPlaybackEventKt turns an instance
 * into a string map.
 */
package conviva.model;

import kotlin.jvm.internal.Intrinsics;

public final class ConvivaPlaybackEvent {
    public final String appVersion;
    public final String category;
    public final String cause;
    public final String contentId;
    public final String errorCode;
    public final String playbackEvent;
    public final String result;

    /**
     * Nothing here goes through Intrinsics.checkNotNullParameter, so every field may be stored as
     * null.
     */
    public ConvivaPlaybackEvent(String playbackEvent, String category, String contentId, String appVersion, String errorCode, String result, String cause) {
        this.playbackEvent = playbackEvent;
        this.category = category;
        this.contentId = contentId;
        this.appVersion = appVersion;
        this.errorCode = errorCode;
        this.result = result;
        this.cause = cause;
    }

    public final String getAppVersion() {
        return this.appVersion;
    }

    public final String getCategory() {
        return this.category;
    }

    public final String getCause() {
        return this.cause;
    }

    public final String getContentId() {
        return this.contentId;
    }

    public final String getErrorCode() {
        return this.errorCode;
    }

    public final String getPlaybackEvent() {
        return this.playbackEvent;
    }

    public final String getResult() {
        return this.result;
    }

    @Override
    public int hashCode() {
        String playbackEvent = this.playbackEvent;
        // Holds cause's hash and stays 0 when cause is null, doing the same job as the ternaries
        // used for the earlier fields.
        int zero = 0;
        // Each field adds its hash, or 0 for null, and the running value is multiplied by 31
        // before the next field. cause comes last and is added without that multiplication.
        int hash = (playbackEvent != null ? playbackEvent.hashCode() : 0) * 31;
        String category = this.category;
        int hash2 = (hash + (category != null ? category.hashCode() : 0)) * 31;
        String contentId = this.contentId;
        int hash3 = (hash2 + (contentId != null ? contentId.hashCode() : 0)) * 31;
        String appVersion = this.appVersion;
        int hash4 = (hash3 + (appVersion != null ? appVersion.hashCode() : 0)) * 31;
        String errorCode = this.errorCode;
        int hash5 = (hash4 + (errorCode != null ? errorCode.hashCode() : 0)) * 31;
        String result = this.result;
        int hash6 = (hash5 + (result != null ? result.hashCode() : 0)) * 31;
        String cause = this.cause;
        if (cause != null) {
            zero = cause.hashCode();
        }
        return hash6 + zero;
    }

    @Override
    public String toString() {
        return "ConvivaPlaybackEvent(playbackEvent=" + this.playbackEvent + ", category=" + this.category + ", contentId=" + this.contentId + ", appVersion=" + this.appVersion + ", errorCode=" + this.errorCode + ", result=" + this.result + ", cause=" + this.cause + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof ConvivaPlaybackEvent) {
                ConvivaPlaybackEvent convivaPlaybackEvent = (ConvivaPlaybackEvent) obj;
                // Intrinsics.areEqual treats two nulls as equal, so events missing the same fields
                // still compare equal.
                if (Intrinsics.areEqual(this.playbackEvent, convivaPlaybackEvent.playbackEvent) && Intrinsics.areEqual(this.category, convivaPlaybackEvent.category) && Intrinsics.areEqual(this.contentId, convivaPlaybackEvent.contentId) && Intrinsics.areEqual(this.appVersion, convivaPlaybackEvent.appVersion) && Intrinsics.areEqual(this.errorCode, convivaPlaybackEvent.errorCode) && Intrinsics.areEqual(this.result, convivaPlaybackEvent.result) && Intrinsics.areEqual(this.cause, convivaPlaybackEvent.cause)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }
}
