package app.di;

import player.playback.item.PlaybackItemHolder;
import m.u.c.p_2;
import m.u.d.j_2;
import m.u.d.k_2;

public final class SettingsStateFactory extends k_2<PlaybackItemHolder> implements p_2<q.d.b.l.a, q.d.b.i.a, PlaybackItemHolder> {
    public static final SettingsStateFactory INSTANCE = new SettingsStateFactory();

    public SettingsStateFactory() {
        super(2);
    }

    @Override
    public final PlaybackItemHolder n(q.d.b.l.a scope, q.d.b.i.a parameters) {
        j_2.f(scope, "$receiver");
        j_2.f(parameters, "it");
        return new PlaybackItemHolder();
    }
}
