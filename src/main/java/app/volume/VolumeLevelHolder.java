/*
 * Holds a volume fraction that starts at 0.0 and can be set directly or through invoke.
 */
package app.volume;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class VolumeLevelHolder implements Function1 {
    public double level;

    public final double getLevel() {
        return this.level;
    }

    @Override
    public Object invoke(Object obj) {
        // Any Number is accepted and converted with doubleValue; no range check is applied.
        setLevel(((Number) obj).doubleValue());
        return Unit.INSTANCE;
    }

    public void setLevel(double level) {
        this.level = level;
    }
}
