package com.example.horizon_chromecast;

import channel.bridge.ActionSpec;

import m.u.c.a;
import m.u.d.k_2;
import m.u.d.t;

public final class CastInstanceResolver extends k_2 implements a {
    public final q.d.b.l.a scope;

    public final q.d.b.j.a qualifier;

    public final a parameters;

    public CastInstanceResolver(q.d.b.l.a scope, q.d.b.j.a qualifier, a parameters) {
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
