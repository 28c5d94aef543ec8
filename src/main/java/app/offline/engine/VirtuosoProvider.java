package app.offline.engine;

import com.briridor.virtuososdk.client.Virtuoso;

/**
 * Lazy initializer that asks the Koin scope for Virtuoso when e() runs. EngineStarter passes null
 * qualifier and parameters, so the default binding is used.
 */
public final class VirtuosoProvider extends m.u.d.k_2 implements m.u.c.a {
    public final q.d.b.l.a scope;
    public final q.d.b.j.a qualifier;
    public final m.u.c.a parameters;

    public VirtuosoProvider(q.d.b.l.a scope, q.d.b.j.a qualifier, m.u.c.a parameters) {
        super(0);
        this.scope = scope;
        this.qualifier = qualifier;
        this.parameters = parameters;
    }

    @Override
    public final Object e() {
        q.d.b.l.a scope = this.scope;
        q.d.b.j.a qualifier = this.qualifier;
        m.u.c.a parameters = this.parameters;
        return scope.d(m.u.d.t.b(Virtuoso.class), qualifier, parameters);
    }
}
