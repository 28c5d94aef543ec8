package channel.bridge;

import k.a.e.a.MethodChannel;

import m.NotImplementedError;
import m.ResultKt;
import m.r.Continuation;
import m.r.SafeContinuation;
import m.r.k.a.DebugProbesKt;

/**
 * Suspending wrapper around a single channel call.
 */
public final class ChannelCoroutinesKt {

    // Suspends the caller until the channel replies.
    public static final <T> Object invokeAndAwait(final MethodChannel methodChannel, final String method, final Object arguments, Continuation<? super T> continuation) {
        // SafeContinuation allows one resume only; a second reply would throw
        // IllegalStateException.
        SafeContinuation safeContinuation = new SafeContinuation(m.r.j.b.b(continuation));
        final Continuation resumable = safeContinuation;
        methodChannel.invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void notImplemented() {
                Continuation target = resumable;
                m.Result.Companion companion = m.Result.Companion;
                // A missing method on the other side surfaces as a NotImplementedError failure.
                Object failure = ResultKt.createFailure(new NotImplementedError(null, 1, null));
                m.Result.b(failure);
                target.resumeWith(failure);
            }

            @Override
            public void success(Object value) {
                Continuation target = resumable;
                m.Result.Companion companion = m.Result.Companion;
                m.Result.b(value);
                target.resumeWith(value);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                Continuation target = resumable;
                m.Result.Companion companion = m.Result.Companion;
                // Only the message survives; the error code and details are dropped.
                Object failure = ResultKt.createFailure(new Exception(errorMessage));
                m.Result.b(failure);
                target.resumeWith(failure);
            }
        });
        // Gives the reply directly if it already arrived, or a marker meaning the caller stays
        // suspended until the callback resumes it.
        Object outcome = safeContinuation.getOrThrow();
        if (outcome == m.r.j.c.c()) {
            DebugProbesKt.c(continuation);
        }
        return outcome;
    }
}
