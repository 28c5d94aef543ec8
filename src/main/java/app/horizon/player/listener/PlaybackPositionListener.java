package app.horizon.player.listener;

import app.horizon.player.state.EventSinkHolder;

import m.o_2;
import m.u.c.l_2;
import m.u.d.j_2;

/**
 * Forwards each position value to the metadata sink and drops it when no sink is set.
 */
public final class PlaybackPositionListener implements l_2 {

    public final EventSinkHolder streamProvider;

    public PlaybackPositionListener(EventSinkHolder streamProvider) {
        j_2.f(streamProvider, "streamProvider");
        this.streamProvider = streamProvider;
    }

    public void sendPlaybackPosition(double playbackPosition) {
        k.a.e.a.c.b metaDataSink = streamProvider.getMetadataSink();
        if (metaDataSink != null) {
            metaDataSink.success(playbackPosition);
        }
    }

    @Override
    public Object b(Object value) {
        // Accepts any Number and sends it as a double. A value of another type throws
        // ClassCastException.
        sendPlaybackPosition(((Number) value).doubleValue());
        return o_2.a;
    }
}
