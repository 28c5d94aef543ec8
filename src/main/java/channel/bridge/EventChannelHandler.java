/*
 * Adapts three Kotlin functions to a Flutter event stream handler. Flutter's listen call hands the
 * event sink to onListen, and its cancel call runs onCancel. The access function is only stored
 * and exposed through getAccess.
 */
package channel.bridge;

import io.flutter.plugin.common.EventChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public class EventChannelHandler implements EventChannel.StreamHandler {
    public final Function1<EventChannel.EventSink, Unit> onListen;
    public final Function0<Unit> onCancel;
    public final Function0<EventChannel.EventSink> access;

    public EventChannelHandler(Function1<? super EventChannel.EventSink, Unit> onListen, Function0<Unit> onCancel, Function0<? extends EventChannel.EventSink> access) {
        Intrinsics.checkNotNullParameter(onListen, "onListen");
        Intrinsics.checkNotNullParameter(onCancel, "onCancel");
        Intrinsics.checkNotNullParameter(access, "access");
        // The casts only narrow generic variance; the same checked function objects are stored.
        this.onListen = (Function1<EventChannel.EventSink, Unit>) onListen;
        this.onCancel = onCancel;
        this.access = (Function0<EventChannel.EventSink>) access;
    }

    public final Function0<EventChannel.EventSink> getAccess() {
        return this.access;
    }

    @Override
    public void onCancel(Object arguments) {
        this.onCancel.invoke();
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        this.onListen.invoke(events);
    }
}
