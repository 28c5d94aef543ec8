// Stand-in for the Play services cast framework's OptionsProvider (play-services-cast-framework is
// not served; a cast receiver on the network is not rebuilt).
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
