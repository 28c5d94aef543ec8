/*
 * Lifecycle phases of a cast session, with UNKNOWN for an undetermined phase.
 */
package app.model;

public enum CastSessionState {
  UNKNOWN,
  RESUMED,
  RESUMING,
  STARTING,
  STARTED,
  ENDING,
  ENDED
}
