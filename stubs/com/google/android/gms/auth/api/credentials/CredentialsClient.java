// Stand-in for Play services CredentialsClient (play-services-auth is served, but its Credentials
// API runs in Play services on the device). The sign-in store of this device: it keeps the
// credentials saved in this process.
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class CredentialsClient {
    public static final List<Credential> saved = new ArrayList<>();

    public Task<Void> save(Credential credential) {
        synchronized (saved) {
            saved.add(credential);
        }
        return new Task<>(null, null);
    }

    public GoogleApiClient asGoogleApiClient() {
        return new GoogleApiClient();
    }
}
