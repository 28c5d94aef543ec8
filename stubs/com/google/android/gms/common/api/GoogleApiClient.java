// Stand-in for Play services GoogleApiClient (play-services-base/basement are served, but they need
// androidx fragment, core and collection, which are not, and bind to Play services on the device).
// The stand-in Credentials API keeps its state itself, so the client holds nothing.
package com.google.android.gms.common.api;

public class GoogleApiClient {
}
