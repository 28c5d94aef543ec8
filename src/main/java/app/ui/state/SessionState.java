package app.ui.state;

import android.os.Handler;
import android.os.Looper;

import k.a.e.a.c;

public final class SessionState {

    public c.b first;
    public c.b second;

    public SessionState() {
        new Handler(Looper.getMainLooper());
    }

    public final c.b getFirst() {
        return this.second;
    }

    public final c.b getSecond() {
        return this.first;
    }

    public final void setSecond(c.b value) {
        this.second = value;
    }

    public final void setFirst(c.b value) {
        this.first = value;
    }
}
