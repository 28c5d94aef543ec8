package app.cast.player;

import channel.bridge.ActionSpec;

import m.u.d.t;

/**
 * Lazy initialiser that looks up ActionSpec in the given Koin scope. CastPlugin passes null for
 * both qualifier and parameters.
 */
public final class KoinLazyInit extends m.u.d.k_2 implements m.u.c.a {
    public final q.d.b.l.a scope;
    public final q.d.b.j.a qualifier;
    public final m.u.c.a parameters;

    public KoinLazyInit(q.d.b.l.a scope, q.d.b.j.a qualifier, m.u.c.a parameters) {
        super(0);
        this.scope = scope;
        this.qualifier = qualifier;
        this.parameters = parameters;
    }

    @Override
    public final Object e() {
        return this.scope.d(t.b(ActionSpec.class), this.qualifier, this.parameters);
    }
}
