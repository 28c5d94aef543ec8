/*
 * Keeps the sinks and mappers for the state, result and error streams, and posts each outgoing
 * event to the main looper. Each posted block reads the sink or mapper when it runs, so anything
 * set or cleared through the setters in the meantime decides whether the event is delivered or
 * dropped. Events are never queued while no target is set.
 */
package app.zalneren.event;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import speech.recognition.model.ErrorEvent;
import speech.recognition.model.FlowEvent;

public final class EventDispatcher {

    public SessionEventMapper sessionMapper;
    public ErrorEventMapper errorMapper;
    public EventChannel.EventSink eventSink;
    public EventChannel.EventSink errorSink;
    public EventChannel.EventSink audioLevelSink;
    /**
     * A Handler on the main looper lets the post methods be called from any thread, while the
     * delivery to Flutter sinks happens on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final EventChannel.EventSink getErrorSink() {
        return errorSink;
    }

    public final ErrorEventMapper getErrorMapper() {
        return errorMapper;
    }

    public final SessionEventMapper getSessionMapper() {
        return sessionMapper;
    }

    public final EventChannel.EventSink getEventSink() {
        return eventSink;
    }

    /**
     * The Kotlin function is wrapped in MainThreadRunnable so the Handler can run it. The Unit it
     * returns is discarded.
     */
    public final void postOnMain(Function0<Unit> runnable) {
        handler.post(new MainThreadRunnable(runnable));
    }

    public final void setErrorSink(EventChannel.EventSink errorSink) {
        this.errorSink = errorSink;
    }

    public final void setErrorMapper(ErrorEventMapper errorMapper) {
        this.errorMapper = errorMapper;
    }

    public final void setSessionMapper(SessionEventMapper sessionMapper) {
        this.sessionMapper = sessionMapper;
    }

    public final void setEventSink(EventChannel.EventSink eventSink) {
        this.eventSink = eventSink;
    }

    public final EventChannel.EventSink getAudioLevelSink() {
        return audioLevelSink;
    }

    public final void setAudioLevelSink(EventChannel.EventSink audioLevelSink) {
        this.audioLevelSink = audioLevelSink;
    }

    /** Sends the state to the state channel on the main thread, if Dart listens. */
    public final void postState(String state) {
        postOnMain(() -> {
            // The null check runs inside the posted block, so a state posted before Dart listens,
            // or after it cancels, is silently dropped.
            if (eventSink != null) {
                eventSink.success(state);
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * The FlowEvent reaches Dart as the map built by SessionEventMapper.convert, not as the event
     * object.
     */
    public final void postResult(FlowEvent event) {
        postOnMain(() -> {
            if (sessionMapper != null) {
                sessionMapper.send(event);
            }
            return Unit.INSTANCE;
        });
    }

    public final void postError(ErrorEvent event) {
        postOnMain(() -> {
            if (errorMapper != null) {
                errorMapper.send(event);
            }
            return Unit.INSTANCE;
        });
    }
}
