package app.offline;

import app.offline.engine.AssetEngine;

import m.u.d.k_2;
import m.u.d.t;

public final class ServiceFactory extends k_2 implements m.u.c.a {

    public final q.d.b.l.a scope;
    public final q.d.b.j.a qualifier;
    public final m.u.c.a parameters;

    public ServiceFactory(q.d.b.l.a scope, q.d.b.j.a qualifier, m.u.c.a parameters) {
        super(0);
        this.scope = scope;
        this.qualifier = qualifier;
        this.parameters = parameters;
    }

    /**
     * Resolves AssetEngine from the held scope and forwards qualifier and parameters.
     * OfflinePlugin passes both as null.
     */
    @Override
    public final Object e() {
        return this.scope.d(t.b(AssetEngine.class), this.qualifier, this.parameters);
    }
}
