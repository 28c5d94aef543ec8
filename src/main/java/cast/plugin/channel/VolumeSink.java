package cast.plugin.channel;

import m.o_2;
import m.u.c.l_2;
import m.u.d.j_2;

/**
 * Raw type: events must be Numbers, or mapEvent and afterEvent throw ClassCastException.
 */
public final class VolumeSink extends BaseEventSink {

    public final l_2<Double, o_2> volumeListener;

    public VolumeSink(k.a.e.a.c.b delegate, l_2<? super Double, o_2> volumeEventListener) {
        super(delegate);
        j_2.f(volumeEventListener, "volumeEventListener");
        this.volumeListener = (l_2<Double, o_2>) volumeEventListener;
    }

    public Object mapEvent(Object event) {
        return Double.valueOf(this.boxVolume(((Number) event).doubleValue()));
    }

    public void afterEvent(Object event) {
        this.dispatchVolume(((Number) event).doubleValue());
    }

    public Double boxVolume(double event) {
        return event;
    }

    /**
     * Called from afterEvent, so the listener gets the volume after the delegate has received it.
     */
    public void dispatchVolume(double event) {
        super.afterEvent(event);
        this.volumeListener.b(event);
    }
}
