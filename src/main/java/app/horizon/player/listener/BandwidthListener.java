/*
 * Receives bandwidth samples, adds each sample's byte count to a running total, and sends each new
 * bitrate estimate to the seek sink as a double on the main thread.
 */
package app.horizon.player.listener;

import app.horizon.player.state.EventSinkHolder;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class BandwidthListener implements com.google.android.exoplayer2.upstream.BandwidthMeter.EventListener {
    /**
     * Running total read by BitrateEstimator to pick its floor. resetBytesTransferred sets it back
     * to zero.
     */
    public long bytesTransferred;
    public final EventSinkHolder streamProvider;

    public BandwidthListener(EventSinkHolder streamProvider) {
        Intrinsics.checkNotNullParameter(streamProvider, "streamProvider");
        this.streamProvider = streamProvider;
    }

    public final long getBytesTransferred() {
        return bytesTransferred;
    }

    public final void resetBytesTransferred() {
        bytesTransferred = 0L;
    }

    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {
        // Added on the calling thread before the hop to the main thread. The send uses only
        // bitrateEstimate.
        bytesTransferred += bytes;
        streamProvider.runOnMainThread(new kotlin.jvm.functions.Function0() {
            public final void send() {
                io.flutter.plugin.common.EventChannel.EventSink sink = streamProvider.getSeekSink();
                // With no sink attached, this sample's estimate is dropped.
                if (sink != null) {
                    sink.success(((double) bitrateEstimate));
                }
            }

            @Override
            public Object invoke() {
                send();
                return Unit.INSTANCE;
            }
        });
    }
}
