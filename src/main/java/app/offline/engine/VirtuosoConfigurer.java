/*
 * Copies storage limits and the permission flag from an OfflineConfig into the engine settings and
 * applies them in one chained call.
 */
package app.offline.engine;

import app.offline.OfflineConfig;
import com.briridor.virtuososdk.client.ISettings;
import com.briridor.virtuososdk.client.Virtuoso;

public final class VirtuosoConfigurer {
    public final Virtuoso virtuoso;

    public VirtuosoConfigurer(Virtuoso virtuoso) {
        this.virtuoso = virtuoso;
    }

    public final void applyConfig(OfflineConfig config) {
        ISettings settings = virtuoso.getSettings();
        long bandwidthLimit = settings.getBandwidthLimit();
        // A positive existing bandwidth limit is reset to 0; zero or negative limits are written
        // back as they were.
        virtuoso.getSettings().setMaxStorage(config.getMaximumStorage()).setMinFreeSpace(config.getMinimalHeadroom()).setBandwidthLimit(bandwidthLimit > 0 ? 0L : bandwidthLimit).setAlwaysRequestPermission(config.isUseDps()).applySettings();
    }
}
