/*
 * Numeric code and text description exposed by player errors.
 */
package player.track.filter.error;

public interface ErrorInfo {
    int getCode();
    String getDescription();
}
