/*
 * Base for adapters that convert an event of type T into K and pass it to a wrapped Flutter sink.
 * Every sink call is skipped when the wrapped sink is null.
 */
package app.zalneren.event;

import io.flutter.plugin.common.EventChannel;

public abstract class EventForwarder<T, K> implements EventChannel.EventSink {

    public final EventChannel.EventSink sink;

    public EventForwarder(EventChannel.EventSink sink) {
        this.sink = sink;
    }

    @Override
    public void success(Object event) {
        if (sink != null) {
            sink.success(event);
        }
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        if (sink != null) {
            sink.error(errorCode, errorMessage, errorDetails);
        }
    }

    @Override
    public void endOfStream() {
        if (sink != null) {
            sink.endOfStream();
        }
    }

    public abstract K convert(T event);

    /**
     * convert runs before success, so the conversion happens even when the wrapped sink is null
     * and its result is then dropped.
     */
    public final void send(T event) {
        success(convert(event));
    }
}
