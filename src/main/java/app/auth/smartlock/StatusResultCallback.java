/*
 * Adapter that hands each credential request result, unchanged, to a Kotlin function. This lets
 * requestHint pass its status function where Play services expects a result callback.
 */
package app.auth.smartlock;

import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Get credential status
 * @param callback status of credential
 */
public final class StatusResultCallback<R extends Result> implements ResultCallback<CredentialRequestResult> {
    public final Function1<? super CredentialRequestResult, Unit> callback;

    public StatusResultCallback(Function1<? super CredentialRequestResult, Unit> callback) {
        this.callback = callback;
    }

    @Override
    public final void onResult(CredentialRequestResult it) {
        // Calls the function on the thread the result is delivered on; a null function would throw
        // here.
        callback.invoke(it);
    }
}
