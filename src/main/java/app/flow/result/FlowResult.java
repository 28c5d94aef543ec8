/*
 * Marker type; FlowFragment tells redirect and action results apart by instanceof.
 */
package app.flow.result;

public interface FlowResult {
}
