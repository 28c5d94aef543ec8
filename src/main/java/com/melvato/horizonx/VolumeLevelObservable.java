/*
 * Backs MainActivity's volumeLevel property: each assignment through setVolumeLevel() stores the
 * new value and then passes it to the activity's activeCallbacks list, so the player and cast
 * listeners see every level.
 */
package com.melvato.horizonx;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.properties.ObservableProperty;
import kotlin.reflect.KProperty;

public final class VolumeLevelObservable extends ObservableProperty<Double> {
    public final Object $initialValue;
    public final MainActivity this$0;

    public VolumeLevelObservable(Object initialValue, Object value, MainActivity mainActivity) {
        // Only the second argument becomes the stored starting value; MainActivity passes 0.0 for
        // both.
        super((Double) value);
        this.$initialValue = initialValue;
        this.this$0 = mainActivity;
    }

    // Notifies every registered volume callback of the new level.
    @Override
    public void afterChange(KProperty<?> property, Double oldValue, Double newValue) {
        double doubleValue = newValue.doubleValue();
        oldValue.doubleValue();
        for (Function1<Double, Unit> callback : MainActivity.callbacksOf(this.this$0)) {
            callback.invoke(doubleValue);
        }
    }
}
