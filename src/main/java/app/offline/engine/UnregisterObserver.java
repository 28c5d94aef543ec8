package app.offline.engine;

import com.briridor.virtuososdk.client.Observers$IBackplaneObserver;
import com.briridor.virtuososdk.client.Virtuoso;

public final class UnregisterObserver implements Observers$IBackplaneObserver {
    public final m.u.c.l_2<Boolean, m.o_2> onSuccess;
    public final Virtuoso virtuoso;

    public UnregisterObserver(Virtuoso virtuoso, m.u.c.l_2<? super Boolean, m.o_2> onSuccess) {
        this.virtuoso = virtuoso;
        this.onSuccess = (m.u.c.l_2<Boolean, m.o_2>) onSuccess;
    }

    @Override
    public void g(int requestType, int result, String error) {
        // Only UNREGISTER is handled, and success means result 0. The observer removes itself
        // after the first report and ignores all other request types.
        if (requestType == 4) {
            this.onSuccess.b(result == 0);
            this.virtuoso.p(this);
        }
    }
}
