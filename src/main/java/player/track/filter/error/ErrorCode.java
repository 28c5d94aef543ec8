/*
 * Error categories, each carrying the numeric code that getValue returns, from 1000 to 4000 in
 * steps of 1000.
 */
package player.track.filter.error;

public enum ErrorCode {
    ThirdParty(1000),
    LoadFailed(2000),
    InitFailed(3000),
    EmptyManifestUrl(4000);

    private final int value;

    ErrorCode(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }
}
