/*
 * Waits for an UNREGISTER (4) backplane result, reports whether its code was 0, and then detaches
 * itself. All other request types are ignored.
 */
package app.offline.engine;

import com.briridor.virtuososdk.client.Observers;
import com.briridor.virtuososdk.client.Virtuoso;

public final class UnregisterObserver implements Observers.IBackplaneObserver {
    public final kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> onSuccess;
    public final Virtuoso virtuoso;

    public UnregisterObserver(Virtuoso virtuoso, kotlin.jvm.functions.Function1<? super Boolean, kotlin.Unit> onSuccess) {
        this.virtuoso = virtuoso;
        this.onSuccess = (kotlin.jvm.functions.Function1<Boolean, kotlin.Unit>) onSuccess;
    }

    @Override
    public void requestComplete(int requestType, int result, String error) {
        if (requestType == 4) {
            // Only result 0 counts as success; any other code, such as 1 (FAILURE), reports false.
            this.onSuccess.invoke(result == 0);
            this.virtuoso.removeObserver(this);
        }
    }
}
