package com.google.android.exoplayer2.upstream;

import android.os.Handler;

/** Stand-in for ExoPlayer 2.14.1's BandwidthMeter: the bitrate estimate and its listeners. */
public interface BandwidthMeter {
    long getBitrateEstimate();

    TransferListener getTransferListener();

    void addEventListener(Handler eventHandler, EventListener eventListener);

    interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytesTransferred, long bitrateEstimate);
    }
}
