/*
 * Runs a function against a FrameworkMediaDrm and releases that instance in the finally block,
 * whether the function returns or throws. An Exception thrown by the function is swallowed and
 * yields null, while other Throwables still propagate after the release; queryDrmSession is an
 * untyped wrapper around the same call.
 */
package player.drm;

import com.google.android.exoplayer2.drm.FrameworkMediaDrm;

import kotlin.jvm.functions.Function1;

public final class DrmSessionHelperKt {
    public static final <R> R withDrmSession(FrameworkMediaDrm $this$withDrmSession, Function1<? super FrameworkMediaDrm, ? extends R> block) {
        R result = null;
        try {
            result = block.invoke($this$withDrmSession);
            return result;
        } catch (Exception e) {
            String.valueOf(e.getMessage());
            return result;
        } finally {
            $this$withDrmSession.release();
        }
    }

    public static final Object queryDrmSession(FrameworkMediaDrm $this$queryDrmSession, Function1 block) {
        return withDrmSession($this$queryDrmSession, block);
    }
}
