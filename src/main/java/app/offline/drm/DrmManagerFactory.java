package app.offline.drm;

import m.u.d.k_2;
import m.u.d.t;

public final class DrmManagerFactory extends k_2 implements m.u.c.a {

    public final q.d.b.l.a scope;
    public final q.d.b.j.a qualifier;
    public final m.u.c.a parameters;

    public DrmManagerFactory(q.d.b.l.a scope, q.d.b.j.a qualifier, m.u.c.a parameters) {
        super(0);
        this.scope = scope;
        this.qualifier = qualifier;
        this.parameters = parameters;
    }

    /**
     * Resolves OfflineLicenseStore from the held scope. OfflineDrmManager passes null qualifier
     * and parameters.
     */
    @Override
    public final Object e() {
        return this.scope.d(t.b(OfflineLicenseStore.class), this.qualifier, this.parameters);
    }
}
