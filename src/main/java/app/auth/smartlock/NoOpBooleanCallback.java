/*
 * Shared callback that accepts a boolean and does nothing. The boxed invoke unboxes its argument
 * first, so passing null throws NullPointerException; otherwise it returns Unit.
 */
package app.auth.smartlock;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Callback for no op boolean
 */
public final class NoOpBooleanCallback extends Lambda<Unit> implements Function1<Boolean, Unit> {
    public static final NoOpBooleanCallback INSTANCE = new NoOpBooleanCallback();

    public NoOpBooleanCallback() {
        super(1);
    }

    @Override
    public Unit invoke(Boolean value) {
        this.invoke(value.booleanValue());
        return Unit.INSTANCE;
    }

    public final void invoke(boolean it) {
    }
}
