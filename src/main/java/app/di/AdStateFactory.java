package app.di;

import app.player.state.PlaybackState;
import m.u.c.p_2;
import m.u.d.j_2;
import m.u.d.k_2;

public final class AdStateFactory extends k_2<PlaybackState> implements p_2<q.d.b.l.a, q.d.b.i.a, PlaybackState> {
    public static final AdStateFactory INSTANCE = new AdStateFactory();

    public AdStateFactory() {
        super(2);
    }

    @Override
    public final PlaybackState n(q.d.b.l.a scope, q.d.b.i.a parameters) {
        j_2.f(scope, "$receiver");
        j_2.f(parameters, "it");
        return new PlaybackState();
    }
}
