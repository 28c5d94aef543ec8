// Stand-in for Play services CredentialRequestResult (play-services-auth is served, but its
// Credentials API runs in Play services on the device).
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.Result;

public interface CredentialRequestResult extends Result {
    Credential getCredential();
}
