package app.offline.engine;

import com.briridor.virtuososdk.client.Observers$IBackplaneObserver;
import com.briridor.virtuososdk.client.Virtuoso;

public final class RegisterObserver implements Observers$IBackplaneObserver {
    public final m.u.c.l_2<Boolean, m.o_2> onSuccess;
    public final Virtuoso virtuoso;

    public RegisterObserver(Virtuoso virtuoso, m.u.c.l_2<? super Boolean, m.o_2> onSuccess) {
        this.virtuoso = virtuoso;
        this.onSuccess = (m.u.c.l_2<Boolean, m.o_2>) onSuccess;
    }

    @Override
    public void g(int requestType, int result, String error) {
        String message = "OnRegisterObserver requestComplete: " + requestType + " " + result + " " + error;
        // A failed VALIDATE also ends the wait with false. A REGISTER result counts as success
        // only when result is 0. After reporting, the observer removes itself so later requests do
        // not call back again; other request types leave it attached.
        if (requestType == 3 && result == 1) {
            this.onSuccess.b(false);
            this.virtuoso.p(this);
        } else if (requestType == 2) {
            this.onSuccess.b(Boolean.valueOf(result == 0));
            this.virtuoso.p(this);
        }
    }
}
