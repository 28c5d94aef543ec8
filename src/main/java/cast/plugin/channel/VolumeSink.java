/*
 * Sends volume numbers to an event channel as Double values and, after each one, passes the same
 * value to a volume listener. It extends the raw BaseEventSink, so events arrive as Object and are
 * cast to Number; a non-number event throws ClassCastException.
 */
package cast.plugin.channel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class VolumeSink extends BaseEventSink {

    public final Function1<Double, Unit> volumeListener;

    public VolumeSink(io.flutter.plugin.common.EventChannel.EventSink delegate, Function1<? super Double, Unit> volumeEventListener) {
        super(delegate);
        Intrinsics.checkNotNullParameter(volumeEventListener, "volumeEventListener");
        this.volumeListener = (Function1<Double, Unit>) volumeEventListener;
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

    public void dispatchVolume(double event) {
        // Runs the empty base hook, then the listener, both after sendEvent has already pushed the
        // value to the sink.
        super.afterEvent(event);
        this.volumeListener.invoke(event);
    }
}
