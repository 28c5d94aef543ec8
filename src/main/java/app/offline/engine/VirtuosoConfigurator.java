package app.offline.engine;

import com.briridor.virtuososdk.client.Virtuoso;

/**
 * Centralizes Virtuoso configuration used by the app.
 */
public final class VirtuosoConfigurator {
    public final Virtuoso virtuoso;

    public VirtuosoConfigurator(Virtuoso virtuoso) {
        this.virtuoso = virtuoso;
    }

    /** Applies the app's fixed download settings. */
    public final void configureDownloads() {
        // Every value is a constant and nothing comes from a parameter, so each call applies the
        // same settings. applySettings() closes the chain.
        virtuoso.getSettings()
            .setBatteryThreshold(0.0f)
            .setProgressUpdatePercent(1)
            .setProgressUpdateTime(Long.MAX_VALUE)
            .setMaxSegmentErrors(3)
            .setMaxConcurrent(3)
            .setPauseNotifications(true)
            .applySettings();
    }
}
