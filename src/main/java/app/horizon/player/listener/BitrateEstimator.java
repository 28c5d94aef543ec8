/*
 * Reports the bandwidth meter's bitrate estimate either as is or raised to a floor that depends on
 * how many bytes the listener has counted.
 */
package app.horizon.player.listener;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import kotlin.jvm.internal.Intrinsics;

public final class BitrateEstimator {
    public final DefaultBandwidthMeter defaultBandwidthMeter;
    public final BandwidthListener bandwidthListener;

    public BitrateEstimator(DefaultBandwidthMeter defaultBandwidthMeter, BandwidthListener bandwidthListener) {
        Intrinsics.checkNotNullParameter(defaultBandwidthMeter, "defaultBandwidthMeter");
        Intrinsics.checkNotNullParameter(bandwidthListener, "bandwidthListener");
        this.defaultBandwidthMeter = defaultBandwidthMeter;
        this.bandwidthListener = bandwidthListener;
    }

    public final long getEstimatedBandwidth() {
        return defaultBandwidthMeter.getBitrateEstimate();
    }

    /**
     * Example: an estimate of 5000000 with 1 MiB transferred gives 6990508. After 12 MiB the floor
     * drops to 1398102, so the result is 5000000.
     */
    public final long getAdjustedBandwidth() {
        // The floor is higher until 12 MiB have been transferred
        return Math.max(defaultBandwidthMeter.getBitrateEstimate(), bandwidthListener.getBytesTransferred() < 12582912 ? 6990508 : 1398102);
    }
}
