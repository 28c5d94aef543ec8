package app.di;

import channel.bridge.ErrorReporter;
import player.drm.DrmInfoHolder;
import player.drm.DrmSessionExceptionHandler;
import m.u.c.p_2;
import m.u.d.j_2;
import m.u.d.k_2;
import m.u.d.t;

public final class ControllerFactory extends k_2<DrmSessionExceptionHandler> implements p_2<q.d.b.l.a, q.d.b.i.a, DrmSessionExceptionHandler> {
    public static final ControllerFactory INSTANCE = new ControllerFactory();

    public ControllerFactory() {
        super(2);
    }

    @Override
    public final DrmSessionExceptionHandler n(q.d.b.l.a scope, q.d.b.i.a parameters) {
        j_2.f(scope, "$receiver");
        j_2.f(parameters, "it");
        // Both arguments are looked up from the scope by class at call time, so DrmInfoHolder and
        // ErrorReporter must be resolvable whenever this handler is built.
        return new DrmSessionExceptionHandler((DrmInfoHolder) scope.d(t.b(DrmInfoHolder.class), null, null), (ErrorReporter) scope.d(t.b(ErrorReporter.class), null, null));
    }
}
