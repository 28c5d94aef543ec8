/*
 * Adapts a one-argument Kotlin function to the cast plugin's setVolume, so it can be passed
 * wherever a Function1 is expected; the argument must be a Number and is converted to double.
 */
package cast.plugin.handler;

import app.cast.player.CastPlugin;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SenderVolumeHandler implements Function1 {

    public final CastPlugin sender;

    public SenderVolumeHandler(CastPlugin sender) {
        Intrinsics.checkNotNullParameter(sender, "sender");
        this.sender = sender;
    }

    @Override
    public Object invoke(Object volume) {
        setVolume(((Number) volume).doubleValue());
        return Unit.INSTANCE;
    }

    public void setVolume(double volume) {
        sender.setVolume(volume);
    }
}
