package app.offline.engine;

import app.offline.OfflineConfig;
import com.briridor.virtuososdk.client.ISettings;
import com.briridor.virtuososdk.client.Virtuoso;

/**
 * Writes storage, headroom and DPS settings from an OfflineConfig into the Virtuoso settings in a
 * single chain.
 */
public final class VirtuosoConfigurer {
    public final Virtuoso virtuoso;

    public VirtuosoConfigurer(Virtuoso virtuoso) {
        this.virtuoso = virtuoso;
    }

    public final void applyConfig(OfflineConfig config) {
        ISettings settings = virtuoso.getSettings();
        long bandwidthLimit = settings.k();
        virtuoso.getSettings().F(config.getMaximumStorage()).U(config.getMinimalHeadroom()).o(bandwidthLimit > 0 ? 0L : bandwidthLimit).j(config.isUseDps()).a();
    }
}
