/*
 * Four states, each named after the ad-break element expected next.
 */
package ads.breaks.model;

public enum AdBreakState {
    ExpectingOpportunity,
    ExpectingPlacementAfterOpportunity,
    ExpectingNextPeriod,
    ExpectingStandalonePlacement
}
