package cast.plugin.handler;

import app.cast.player.CastPlugin;

import m.o_2;
import m.u.c.l_2;
import m.u.d.j_2;

public final class SenderVolumeHandler implements l_2 {

    public final CastPlugin sender;

    public SenderVolumeHandler(CastPlugin sender) {
        j_2.f(sender, "sender");
        this.sender = sender;
    }

    @Override
    public Object b(Object volume) {
        // Any Number is accepted and widened to double. A non-numeric value throws
        // ClassCastException.
        setVolume(((Number) volume).doubleValue());
        return o_2.a;
    }

    public void setVolume(double volume) {
        sender.setVolume(volume);
    }
}
