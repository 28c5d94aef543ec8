/*
 * Converts cast session states into strings for an event channel and, after each one is sent,
 * tells a boolean listener whether the sender counts as connected. ENDED and UNKNOWN both map to
 * "disconnected".
 */
package cast.plugin.channel;

import app.model.CastSessionState;
import kotlin.NoWhenBranchMatchedException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ConnectionStateSink extends BaseEventSink<CastSessionState, String> {

    public final Function1<Boolean, Unit> stateListener;

    public ConnectionStateSink(io.flutter.plugin.common.EventChannel.EventSink delegate, Function1<? super Boolean, Unit> stateEventListener) {
        super(delegate);
        Intrinsics.checkNotNullParameter(stateEventListener, "stateEventListener");
        // The unchecked cast narrows the contravariant function type for storage; afterEvent only
        // ever passes it Boolean values.
        this.stateListener = (Function1<Boolean, Unit>) stateEventListener;
    }

    @Override
    public String mapEvent(CastSessionState event) {
        Intrinsics.checkNotNullParameter(event, "event");
        switch (event) {
            case ENDED: return "disconnected";
            case ENDING: return "disconnecting";
            case RESUMED: return "resumed";
            case RESUMING: return "resuming";
            case STARTED: return "connected";
            case STARTING: return "connecting";
            case UNKNOWN: return "disconnected";
            // Any enum constant not listed above lands here and throws instead of being sent.
            default: throw new NoWhenBranchMatchedException();
        }
    }

    // Tells the listener whether a session is starting, running or resuming.
    @Override
    public void afterEvent(CastSessionState event) {
        Intrinsics.checkNotNullParameter(event, "event");
        super.afterEvent(event);
        Function1<Boolean, Unit> listener;
        switch (event) {
            case RESUMED: case RESUMING: case STARTING: case STARTED:
                listener = this.stateListener;
                Boolean connected = true;
                listener.invoke(connected);
                break;
            default:
                listener = this.stateListener;
                // ENDING, ENDED and UNKNOWN report false; for example STARTING sends "connecting"
                // and then true, while ENDING sends "disconnecting" and then false.
                connected = false;
                listener.invoke(connected);
        }
    }
}
