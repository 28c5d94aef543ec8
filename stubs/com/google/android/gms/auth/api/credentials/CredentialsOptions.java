// Stand-in for Play services CredentialsOptions (play-services-auth is served, but its Credentials
// API runs in Play services on the device).
package com.google.android.gms.auth.api.credentials;

public final class CredentialsOptions {
    public final boolean forceEnableSaveDialog;

    private CredentialsOptions(boolean forceEnableSaveDialog) {
        this.forceEnableSaveDialog = forceEnableSaveDialog;
    }

    public static final class Builder {
        private boolean forceEnableSaveDialog;

        public Builder forceEnableSaveDialog() {
            forceEnableSaveDialog = true;
            return this;
        }

        public CredentialsOptions build() {
            return new CredentialsOptions(forceEnableSaveDialog);
        }
    }
}
