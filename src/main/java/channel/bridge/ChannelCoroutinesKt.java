/*
 * Turns a Flutter MethodChannel call into a Kotlin suspend call. The caller's continuation is
 * wrapped, the call is sent, and the channel's reply resumes it with either a value or a failure.
 */
package channel.bridge;

import io.flutter.plugin.common.MethodChannel;

import kotlin.NotImplementedError;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.SafeContinuation;
import kotlin.coroutines.jvm.internal.DebugProbesKt;

public final class ChannelCoroutinesKt {

    // Suspends the caller until the channel replies.
    public static final <T> Object invokeAndAwait(final MethodChannel methodChannel, final String method, final Object arguments, Continuation<? super T> continuation) {
        // SafeContinuation accepts the reply whether it arrives before or after getOrThrow, and
        // allows it to resume the caller only once.
        SafeContinuation safeContinuation = new SafeContinuation(kotlin.coroutines.intrinsics.IntrinsicsKt.intercepted(continuation));
        final Continuation resumable = safeContinuation;
        methodChannel.invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void notImplemented() {
                Continuation target = resumable;
                Object failure = ResultKt.createFailure(new NotImplementedError());
                target.resumeWith(failure);
            }

            @Override
            public void success(Object value) {
                Continuation target = resumable;
                target.resumeWith(value);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                Continuation target = resumable;
                // Only the message reaches the caller; the error code and details are dropped.
                Object failure = ResultKt.createFailure(new Exception(errorMessage));
                target.resumeWith(failure);
            }
        });
        Object outcome = safeContinuation.getOrThrow();
        // The suspended marker means no reply has arrived yet. Otherwise the value has already
        // arrived, or getOrThrow has thrown the stored failure.
        if (outcome == kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            DebugProbesKt.probeCoroutineSuspended(continuation);
        }
        return outcome;
    }
}
