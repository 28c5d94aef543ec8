// Stand-in for Play services Auth (play-services-auth is served, but its Credentials API runs in
// Play services on the device). A request for a password sign-in gets the last credential saved.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public final class Auth {
    public static final CredentialsApi CredentialsApi = (client, request) -> {
        List<Credential> saved = CredentialsClient.saved;
        Credential credential = null;
        synchronized (saved) {
            if (request.isPasswordLoginSupported() && !saved.isEmpty()) {
                credential = saved.get(saved.size() - 1);
            }
        }
        Status status = new Status(credential != null ? CommonStatusCodes.SUCCESS : CommonStatusCodes.SIGN_IN_REQUIRED);
        Credential found = credential;
        return new PendingResult<>(new CredentialRequestResult() {
            @Override
            public Credential getCredential() {
                return found;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    };
}
