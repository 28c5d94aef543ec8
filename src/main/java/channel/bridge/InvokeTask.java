/*
 * Performs one method-channel call on behalf of a blocking caller, as the task that MethodInvoker
 * posts to the main thread. The result reference and latch are shared with the waiting caller. The
 * success callback stores the reply, and the error callback clears it and forwards to the optional
 * onError. ResultHandler then counts the latch down, which releases the caller.
 */
package channel.bridge;

import java.util.concurrent.CountDownLatch;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

public final class InvokeTask implements Runnable {
    public final MethodChannel methodChannel;
    public final String method;
    public final Object arguments;
    public final CountDownLatch latch;
    public final Ref.ObjectRef result;
    public final Function3 onError;

    public InvokeTask(MethodChannel methodChannel, String method, Object arguments, CountDownLatch latch, Ref.ObjectRef result, Function3 onError) {
        this.methodChannel = methodChannel;
        this.method = method;
        this.arguments = arguments;
        this.latch = latch;
        this.result = result;
        this.onError = onError;
    }

    @Override
    public final void run() {
        final class OnSuccessCallback extends Lambda implements Function1 {
            OnSuccessCallback() {
                super(1);
            }

            public final void setResult(Object reply) {
                Ref.ObjectRef resultRef = InvokeTask.this.result;
                Object value = null;
                // Any non-null reply passes this test, so the reply is stored unchanged and null
                // stays null.
                if (reply instanceof Object) {
                    value = reply;
                }
                resultRef.element = value;
            }

            @Override
            public Object invoke(Object reply) {
                setResult(reply);
                return Unit.INSTANCE;
            }
        }
        final class OnErrorCallback extends Lambda implements Function3 {
            OnErrorCallback() {
                super(3);
            }

            public final void handleError(String errorCode, String errorMessage, Object errorDetails) {
                // A failed call leaves null as the result the waiting caller reads.
                InvokeTask.this.result.element = null;
                Function3 handler = InvokeTask.this.onError;
                // With no onError handler, the error shows up only as a null result.
                if (handler != null) {
                    handler.invoke(errorCode, errorMessage, errorDetails);
                }
            }

            @Override
            public Object invoke(Object errorCode, Object errorMessage, Object errorDetails) {
                handleError((String) errorCode, (String) errorMessage, errorDetails);
                return Unit.INSTANCE;
            }
        }
        // ResultHandler counts the latch down after these callbacks, so the result is written
        // before the caller wakes. A not-implemented reply skips both callbacks and leaves the
        // result null.
        this.methodChannel.invokeMethod(this.method, this.arguments, new MethodInvoker.ResultHandler(this.latch, new OnSuccessCallback(), new OnErrorCallback()));
    }
}
