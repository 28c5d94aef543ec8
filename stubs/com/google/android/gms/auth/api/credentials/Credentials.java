// Stand-in for Play services Credentials (play-services-auth is served, but its Credentials API
// runs in Play services on the device).
package com.google.android.gms.auth.api.credentials;

import android.content.Context;

public final class Credentials {
    public static CredentialsClient getClient(Context context, CredentialsOptions options) {
        return new CredentialsClient();
    }
}
