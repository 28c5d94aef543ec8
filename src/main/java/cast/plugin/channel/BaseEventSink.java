/*
 * sendEvent runs mapEvent, forwards the result through success, then calls the afterEvent hook, so
 * subclasses turn typed events into channel values and may react once the value has gone out.
 * success, error and endOfStream each reach the delegate only when one was given; with a null
 * delegate they are dropped.
 */
package cast.plugin.channel;

/**
 * Maps events before passing them on to an optional event sink.
 */
public abstract class BaseEventSink<T, K> implements io.flutter.plugin.common.EventChannel.EventSink {

    public final io.flutter.plugin.common.EventChannel.EventSink delegate;

    public abstract K mapEvent(T event);

    public void afterEvent(T event) {
    }

    public void onErrorMessage(String message) {
    }

    public BaseEventSink(io.flutter.plugin.common.EventChannel.EventSink delegate) {
        this.delegate = delegate;
    }

    public final void sendEvent(T event) {
        this.success(this.mapEvent(event));
        this.afterEvent(event);
    }

    @Override
    public void endOfStream() {
        io.flutter.plugin.common.EventChannel.EventSink sink = this.delegate;
        if (sink != null) {
            sink.endOfStream();
        }

    }

    @Override
    public void error(String context, String message, Object extra) {
        io.flutter.plugin.common.EventChannel.EventSink sink = this.delegate;
        if (sink != null) {
            sink.error(context, message, extra);
        }

        // Runs even without a delegate, so subclasses still hear of every error message.
        this.onErrorMessage(message);
    }

    @Override
    public void success(Object events) {
        io.flutter.plugin.common.EventChannel.EventSink sink = this.delegate;
        if (sink != null) {
            sink.success(events);
        }

    }
}
