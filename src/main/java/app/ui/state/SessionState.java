/*
 * Holds two Flutter event sinks, first and second, that callers set and read through plain
 * accessors. Each stays null until its setter runs, and setting it again replaces the previous
 * sink.
 */
package app.ui.state;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;

public final class SessionState {

    public EventChannel.EventSink first;
    public EventChannel.EventSink second;

    public SessionState() {
        new Handler(Looper.getMainLooper());
    }

    public final EventChannel.EventSink getFirst() {
        return this.first;
    }

    public final EventChannel.EventSink getSecond() {
        return this.second;
    }

    public final void setSecond(EventChannel.EventSink value) {
        this.second = value;
    }

    public final void setFirst(EventChannel.EventSink value) {
        this.first = value;
    }
}
