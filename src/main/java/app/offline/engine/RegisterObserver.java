/*
 * Turns backplane request results into a single boolean for the startup callback, then detaches
 * itself from Virtuoso.
 */
package app.offline.engine;

import com.briridor.virtuososdk.client.Observers;
import com.briridor.virtuososdk.client.Virtuoso;

public final class RegisterObserver implements Observers.IBackplaneObserver {
    public final kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> onSuccess;
    public final Virtuoso virtuoso;

    public RegisterObserver(Virtuoso virtuoso, kotlin.jvm.functions.Function1<? super Boolean, kotlin.Unit> onSuccess) {
        this.virtuoso = virtuoso;
        this.onSuccess = (kotlin.jvm.functions.Function1<Boolean, kotlin.Unit>) onSuccess;
    }

    @Override
    public void requestComplete(int requestType, int result, String error) {
        String message = "OnRegisterObserver requestComplete: " + requestType + " " + result + " " + error;
        // A VALIDATE (3) request with FAILURE (1) reports false. A REGISTER (2) result reports
        // true only for SUCCESS (0). Any other combination leaves the observer attached and does
        // not call the callback.
        if (requestType == 3 && result == 1) {
            this.onSuccess.invoke(false);
            this.virtuoso.removeObserver(this);
        } else if (requestType == 2) {
            this.onSuccess.invoke(Boolean.valueOf(result == 0));
            this.virtuoso.removeObserver(this);
        }
    }
}
