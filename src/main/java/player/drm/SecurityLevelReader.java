package player.drm;

import f.j.a.b.p2.i0;

import m.u.c.l_2;
import m.u.d.j_2;
import m.u.d.k_2;

/**
 * Stateless single instance, passed to queryDrmSession. It hands the "securityLevel" key to it.s.
 */
public final class SecurityLevelReader extends k_2<String> implements l_2<i0, String> {
    public static final SecurityLevelReader INSTANCE = new SecurityLevelReader();

    public SecurityLevelReader() {
        super(1);
    }

    @Override
    public final String b(i0 it) {
        j_2.f(it, "it");
        return it.s("securityLevel");
    }
}
