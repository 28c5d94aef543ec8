package app.di;

import player.drm.DrmInfoHolder;
import m.u.c.p_2;
import m.u.d.j_2;
import m.u.d.k_2;

public final class MainStateFactory extends k_2<DrmInfoHolder> implements p_2<q.d.b.l.a, q.d.b.i.a, DrmInfoHolder> {
    public static final MainStateFactory INSTANCE = new MainStateFactory();

    public MainStateFactory() {
        super(2);
    }

    @Override
    public final DrmInfoHolder n(q.d.b.l.a scope, q.d.b.i.a parameters) {
        j_2.f(scope, "$receiver");
        j_2.f(parameters, "it");
        return new DrmInfoHolder();
    }
}
