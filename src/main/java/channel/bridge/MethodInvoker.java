/*
 * Makes a synchronous call over a Flutter MethodChannel. invokeBlocking posts an InvokeTask to the
 * main looper, then waits on a one-count latch that ResultHandler releases on success, error or
 * not-implemented. The caller gets back whatever reply the task stored in the shared reference.
 * Because the wait blocks until the main thread runs the task, invokeBlocking must not be called
 * on the main thread.
 */
package channel.bridge;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

import io.flutter.plugin.common.MethodChannel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class MethodInvoker {
    /**
     * Bound to the main looper, so each posted task runs on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Object invokeBlocking$default(MethodInvoker methodInvoker, MethodChannel methodChannel, String method, Object arguments, Function3 onError, int mask, Object marker) {
        // Mask value 8 marks the fourth parameter, onError, as omitted, so a null handler is used.
        if ((mask & 8) != 0) {
            onError = null;
        }
        return methodInvoker.invokeBlocking(methodChannel, method, arguments, onError);
    }

    public static final class ResultHandler implements MethodChannel.Result {
        public final CountDownLatch countDownLatch;
        public final Function1<Object, Unit> onSuccess;
        public final Function3<String, String, Object, Unit> onError;

        public ResultHandler(CountDownLatch countDownLatch, Function1<Object, Unit> onSuccess, Function3<? super String, ? super String, Object, Unit> onError) {
            Intrinsics.checkNotNullParameter(countDownLatch, "countDownLatch");
            Intrinsics.checkNotNullParameter(onSuccess, "onSuccess");
            this.countDownLatch = countDownLatch;
            this.onSuccess = onSuccess;
            this.onError = (Function3<String, String, Object, Unit>) onError;
        }

        @Override
        public void success(final Object value) {
            this.onSuccess.invoke(value);
            // Counting down after the callback makes the stored result visible before the waiting
            // caller resumes.
            this.countDownLatch.countDown();
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            Function3<String, String, Object, Unit> handler = this.onError;
            if (handler != null) {
                handler.invoke(errorCode, errorMessage, errorDetails);
            }
            this.countDownLatch.countDown();
        }

        @Override
        public void notImplemented() {
            // No callback runs here, so the caller gets the initial null result.
            this.countDownLatch.countDown();
        }
    }

    // Runs the call on the main thread and blocks until a reply arrives.
    public final <T> T invokeBlocking(final MethodChannel methodChannel, final String method, final Object arguments, final Function3<? super String, ? super String, Object, Unit> onError) {
        Intrinsics.checkNotNullParameter(methodChannel, "methodChannel");
        Intrinsics.checkNotNullParameter(method, "method");
        final Ref.ObjectRef resultRef = new Ref.ObjectRef();
        resultRef.element = null;
        // One countdown from any of the three ResultHandler methods releases the wait.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        this.mainHandler.post(new InvokeTask(methodChannel, method, arguments, countDownLatch, resultRef, onError));
        Object outcome;
        try {
            countDownLatch.await();
            outcome = Unit.INSTANCE;
        } catch (Throwable throwable) {
            // The interrupt flag is restored so code after this call can still see the
            // interruption. The method then returns the result as it stands, which is null if no
            // reply has arrived.
            if (throwable instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            outcome = ResultKt.createFailure(throwable);
        }
        // Unchecked cast: the reply's runtime type is not checked against T here.
        return (T) resultRef.element;
    }
}
