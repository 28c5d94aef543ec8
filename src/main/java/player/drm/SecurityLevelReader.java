package player.drm;

import f.j.a.b.p2.i0;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Stateless single instance, passed to queryDrmSession. It hands the "securityLevel" key to it.s.
 */
public final class SecurityLevelReader extends Lambda<String> implements Function1<i0, String> {
    public static final SecurityLevelReader INSTANCE = new SecurityLevelReader();

    public SecurityLevelReader() {
        super(1);
    }

    @Override
    public final String invoke(i0 it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.s("securityLevel");
    }
}
