/*
 * A one-argument function that forwards each playback position it receives, as a double, to the
 * metadata sink. When no sink is set, the value is dropped.
 */
package app.horizon.player.listener;

import app.horizon.player.state.EventSinkHolder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PlaybackPositionListener implements Function1 {

    public final EventSinkHolder streamProvider;

    public PlaybackPositionListener(EventSinkHolder streamProvider) {
        Intrinsics.checkNotNullParameter(streamProvider, "streamProvider");
        this.streamProvider = streamProvider;
    }

    public void sendPlaybackPosition(double playbackPosition) {
        io.flutter.plugin.common.EventChannel.EventSink metaDataSink = streamProvider.getMetadataSink();
        if (metaDataSink != null) {
            metaDataSink.success(playbackPosition);
        }
    }

    @Override
    public Object invoke(Object value) {
        // The argument must be a Number; any other type throws ClassCastException.
        sendPlaybackPosition(((Number) value).doubleValue());
        return Unit.INSTANCE;
    }
}
