/*
 * A fixed error with code 4000 and the description "no manifest url".
 */
package player.track.filter.error;

public final class EmptyManifestUrlError extends PlayerError {
    public EmptyManifestUrlError() {
        super(ErrorCode.EmptyManifestUrl, "no manifest url");
    }
}
