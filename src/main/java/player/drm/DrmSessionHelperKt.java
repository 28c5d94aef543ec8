package player.drm;

import f.j.a.b.p2.i0;

import kotlin.jvm.functions.Function1;

public final class DrmSessionHelperKt {
    /**
     * Always releases the session, even when block throws. An Exception is swallowed and yields
     * null; an Error still propagates after release.
     */
    public static final <R> R withDrmSession(i0 $this$withDrmSession, Function1<? super i0, ? extends R> block) {
        R result = null;
        try {
            result = block.b($this$withDrmSession);
            return result;
        } catch (Exception e) {
            String.valueOf(e.getMessage());
            return result;
        } finally {
            $this$withDrmSession.release();
        }
    }

    public static final Object queryDrmSession(i0 $this$queryDrmSession, Function1 block) {
        return withDrmSession($this$queryDrmSession, block);
    }
}
