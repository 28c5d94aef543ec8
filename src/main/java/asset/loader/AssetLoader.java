/*
 * Loads time-zone rules for the ThreeTen backport from a named app asset and registers them as a
 * zone rules provider. The library calls initializeProviders when it first needs zone data. The
 * asset stream is opened and handed to a TzdbZoneRulesProvider, then closed, and only after that
 * is the provider registered.
 */
package asset.loader;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.threeten.bp.zone.TzdbZoneRulesProvider;
import org.threeten.bp.zone.ZoneRulesInitializer;
import org.threeten.bp.zone.ZoneRulesProvider;

public final class AssetLoader extends ZoneRulesInitializer {
    public final Context context;
    public final String assetName;

    public AssetLoader(Context context, String assetName) {
        this.context = context;
        this.assetName = assetName;
    }

    @Override
    public void initializeProviders() {
        InputStream stream = null;
        TzdbZoneRulesProvider assetData = null;
        // Any IOException from opening or from reading in the TzdbZoneRulesProvider constructor becomes an
        // IllegalStateException naming the asset.
        try {
            stream = this.context.getAssets().open(this.assetName);
            assetData = new TzdbZoneRulesProvider(stream);
        } catch (IOException e) {
            StringBuilder sb = new StringBuilder();
            sb.append(this.assetName);
            sb.append(" missing from assets");
            throw new IllegalStateException(sb.toString(), e);
        } finally {
            // The stream is closed whether construction succeeded or threw, and always before
            // registration.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                    // a failed close is ignored
                }
            }
        }
        // Reached only when construction succeeded, so assetData is not null here.
        ZoneRulesProvider.registerProvider(assetData);
    }
}
