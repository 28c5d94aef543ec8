// Stand-in for the Play services cast framework's SessionProvider (play-services-cast-framework is
// not served; a cast receiver on the network is not rebuilt).
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
