/*
 * Shared view of an ad break's start and end in milliseconds.
 */
package ads.breaks.model;

public interface AdBreakTiming {
    long getEndTimeMs();

    long getStartTimeMs();
}
