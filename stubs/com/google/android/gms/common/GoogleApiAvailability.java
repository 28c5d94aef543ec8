// Stand-in for Play services GoogleApiAvailability (play-services-base/basement are served, but
// they need androidx fragment, core and collection, which are not, and bind to Play services on the
// device). The stand-ins in this folder are the Play services of this device, so they are
// available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
