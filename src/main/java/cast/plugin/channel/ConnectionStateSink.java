package cast.plugin.channel;

import app.model.CastSessionState;
import kotlin.NoWhenBranchMatchedException;

import m.o_2;
import m.u.c.l_2;
import m.u.d.j_2;

public final class ConnectionStateSink extends BaseEventSink<CastSessionState, String> {

    public final l_2<Boolean, o_2> stateListener;

    public ConnectionStateSink(k.a.e.a.c.b delegate, l_2<? super Boolean, o_2> stateEventListener) {
        super(delegate);
        j_2.f(stateEventListener, "stateEventListener");
        this.stateListener = (l_2<Boolean, o_2>) stateEventListener;
    }

    @Override
    public String mapEvent(CastSessionState event) {
        j_2.f(event, "event");
        // UNKNOWN reports "disconnected", the same as ENDED. A constant added to the enum later
        // without a case here throws.
        switch (event) {
            case ENDED: return "disconnected";
            case ENDING: return "disconnecting";
            case RESUMED: return "resumed";
            case RESUMING: return "resuming";
            case STARTED: return "connected";
            case STARTING: return "connecting";
            case UNKNOWN: return "disconnected";
            default: throw new NoWhenBranchMatchedException();
        }
    }

    // Tells the listener whether a session is starting, running or resuming.
    @Override
    public void afterEvent(CastSessionState event) {
        j_2.f(event, "event");
        super.afterEvent(event);
        l_2<Boolean, o_2> listener;
        switch (event) {
            // Only these four states report true. ENDING, ENDED and UNKNOWN report false, so a
            // session that is shutting down already counts as not connected.
            case RESUMED: case RESUMING: case STARTING: case STARTED:
                listener = this.stateListener;
                Boolean connected = true;
                listener.b(connected);
                break;
            default:
                listener = this.stateListener;
                connected = false;
                listener.b(connected);
        }
    }
}
