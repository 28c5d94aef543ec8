/*
 * Base class for an EventSink that converts typed events before forwarding them. emit runs an
 * event through transform and passes the result to success. Every EventSink call is forwarded to
 * the delegate, or silently dropped when the delegate is null.
 */
package app.horizon.player.state;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.EventChannel;

public abstract class TransformingSink<T, K> implements EventChannel.EventSink {

    public final EventChannel.EventSink delegate;

    public TransformingSink(@Nullable EventChannel.EventSink delegate) {
        this.delegate = delegate;
    }

    @Nullable
    public abstract K transform(@NonNull T event);

    public final void emit(T event) {
        success(transform(event));
    }

    @Override
    public void endOfStream() {
        if (delegate != null) delegate.endOfStream();
    }

    @Override
    public void error(@NonNull String errorCode, @Nullable String message, @Nullable Object details) {
        if (delegate != null) delegate.error(errorCode, message, details);
    }

    @Override
    public void success(@Nullable Object event) {
        if (delegate != null) delegate.success(event);
    }
}
