/*
 * Turns an asset's completed fraction into the whole-number percentage that
 * AssetMetadata.getDownloadProgress reports.
 */
package app.offline;

import com.briridor.virtuososdk.client.IAsset;

public final class DownloadProgressKt {
    public static final int getDownloadingProgress(IAsset asset)  {
        return DownloadProgressKt.toPercent(asset.getFractionComplete());
    }

    // fraction of 0..1 as a percentage, capped at 100
    public static final int toPercent(double fraction)  {
        // The cast truncates, so 0.999 gives 99 and exactly 1.0 gives 100.
        return !(fraction > 1.0F) ? (int) (fraction * 100) : 100;
    }
}
