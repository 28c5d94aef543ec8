package app.player.debug;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A value whose one listener hears every value set.
 */
public final class ObservableValue<T> {
    public T value;
    public Function1<? super T, Unit> listener;

    public ObservableValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
        if (listener != null) {
            listener.invoke(value);
        }
    }

    public void setListener(Function1<? super T, Unit> listener) {
        this.listener = listener;
    }
}
