// Stand-in for Play services ResolvableApiException (play-services-base/basement are served, but
// they need androidx fragment, core and collection, which are not, and bind to Play services on the
// device).
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public class ResolvableApiException extends Exception {
    private final Status status;

    public ResolvableApiException(Status status) {
        super(String.valueOf(status.getStatusCode()));
        this.status = status;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        status.startResolutionForResult(activity, requestCode);
    }
}
