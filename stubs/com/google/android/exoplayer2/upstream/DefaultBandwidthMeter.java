package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Pair;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ExoPlayer 2.14.1's DefaultBandwidthMeter: each network transfer is one sample, and
 * the estimate is all sampled bytes over all sampled time.
 */
public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {
    public static final long DEFAULT_INITIAL_BITRATE_ESTIMATE = 1_000_000;

    private final CopyOnWriteArrayList<Pair<Handler, EventListener>> listeners = new CopyOnWriteArrayList<>();
    private long bitrateEstimate = DEFAULT_INITIAL_BITRATE_ESTIMATE;
    private long totalBytes;
    private long totalElapsedMs;
    private long sampleStartMs;
    private long sampleBytes;

    private DefaultBandwidthMeter() {
    }

    @Override
    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }

    @Override
    public TransferListener getTransferListener() {
        return this;
    }

    @Override
    public void addEventListener(Handler eventHandler, EventListener eventListener) {
        listeners.add(new Pair<>(eventHandler, eventListener));
    }

    @Override
    public synchronized void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        if (isNetwork) {
            sampleStartMs = SystemClock.elapsedRealtime();
            sampleBytes = 0;
        }
    }

    @Override
    public synchronized void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
        if (isNetwork) {
            sampleBytes += bytesTransferred;
        }
    }

    @Override
    public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        int elapsedMs;
        long bytes;
        long estimate;
        synchronized (this) {
            if (!isNetwork) {
                return;
            }
            elapsedMs = (int) (SystemClock.elapsedRealtime() - sampleStartMs);
            bytes = sampleBytes;
            if (elapsedMs > 0) {
                totalBytes += bytes;
                totalElapsedMs += elapsedMs;
                bitrateEstimate = totalBytes * 8000 / totalElapsedMs;
            }
            estimate = bitrateEstimate;
        }
        for (Pair<Handler, EventListener> listener : listeners) {
            listener.first.post(() -> listener.second.onBandwidthSample(elapsedMs, bytes, estimate));
        }
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public DefaultBandwidthMeter build() {
            return new DefaultBandwidthMeter();
        }
    }
}
