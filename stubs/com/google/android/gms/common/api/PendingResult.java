// Stand-in for Play services PendingResult (play-services-base/basement are served, but they need
// androidx fragment, core and collection, which are not, and bind to Play services on the device).
// The stand-ins answer at once, so the result is there when the callback is set.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
