// Stand-in for Play services CommonStatusCodes (play-services-base/basement are served, but they
// need androidx fragment, core and collection, which are not, and bind to Play services on the
// device).
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int CANCELED = 16;
}
