// Stand-in for Play services Result (play-services-base/basement are served, but they need androidx
// fragment, core and collection, which are not, and bind to Play services on the device).
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
