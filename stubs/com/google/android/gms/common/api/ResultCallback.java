// Stand-in for Play services ResultCallback (play-services-base/basement are served, but they need
// androidx fragment, core and collection, which are not, and bind to Play services on the device).
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
