/*
 * Meter that can be reset; the engine exposes download, speed and stall meters.
 */
package download.engine;

public interface Metric {
    double resetDefaults();
}
