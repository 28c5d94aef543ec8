package app.drm;

import m.u.d.k_2;
import m.u.d.t;
import player.drm.DrmInfoHolder;

/**
 * Takes no arguments and asks the given scope for a DrmInfoHolder each time e() runs, passing the
 * stored qualifier and parameters.
 */
public final class InfoLazyInitializer extends k_2 implements m.u.c.a {
    public final q.d.b.l.a scope;
    public final q.d.b.j.a qualifier;
    public final m.u.c.a parameters;

    public InfoLazyInitializer(q.d.b.l.a scope, q.d.b.j.a qualifier, m.u.c.a parameters) {
        super(0);
        this.scope = scope;
        this.qualifier = qualifier;
        this.parameters = parameters;
    }

    @Override
    public final Object e() {
        return scope.d(t.b(DrmInfoHolder.class), qualifier, parameters);
    }
}
