/*
 * Names the failure categories: license, DPS, engine start and all others.
 */
package app.engine.state;

public enum FailureType {
    LICENSE, DPS, ENGINE_START_FAILURE, OTHER
}
