/*
 * Two directions for a one-step volume change: RAISE adds a step, LOWER removes one.
 */
package app.volume;

public enum VolumeDirection {
    RAISE,
    LOWER
}
