/*
 * Saves username and password credentials through the Google Play services Credentials API, and
 * requests stored ones from it. The options are built once in the constructor with the save dialog
 * forced on, and both calls share them. Saving needs an Activity set through setActivity first,
 * because the client and any resolution screen are tied to it. requestHint uses the stored Context
 * instead. Save outcomes reach the caller's callback asynchronously, except when the service needs
 * a resolution; that outcome returns to the activity under the given request id.
 */
package app.auth.smartlock;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.credentials.CredentialsOptions;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Save and Request credentials from a user
 */
public final class SmartLockCredentialStore implements CredentialStore {
    public final Context context;
    /**
     * Stays null until setActivity runs, and getActivity throws if it is read while still null.
     */
    public Activity activity;
    public final CredentialsOptions client;

    public final Activity getActivity() {
        Activity currentActivity = this.activity;
        // Throws Kotlin's uninitialized property exception instead of returning null, so a save
        // with no activity fails before any client is built.
        if (this.activity == null) {
            Intrinsics.throwUninitializedPropertyAccessException("activity");
        }

        return currentActivity;
    }

    public final void setActivity(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "<set-?>");
        this.activity = activity;
    }

    @Override
    public void save(final int requestId, String name, String password, final Function1<? super Boolean, Unit> callback) {
        Intrinsics.checkNotNullParameter(name, "name");
        boolean emptyPassword;
        // Only a non-null, zero-length password skips the save, and in that case the callback is
        // never called. A null password is not treated as empty and goes on to the builder.
        if (password != null && password.length() == 0) {
            emptyPassword = true;
        } else {
            emptyPassword = false;
        }
        if (!emptyPassword) {
            Credential.Builder credentialBuilder = new Credential.Builder(name);
            credentialBuilder.setPassword(password);
            Credential cred = credentialBuilder.build();
            CredentialsClient credentialsClient = Credentials.getClient(this.getActivity(), this.client);
            // Completion runs later on the task's listener. Success invokes the callback with
            // true, and a failure that cannot be resolved invokes it with false.
            credentialsClient.save(cred).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public final void onComplete(Task<Void> task) {
                    Intrinsics.checkNotNullParameter(task, "it");
                    if (task.isSuccessful()) {
                        if (callback != null) {
                            callback.invoke(Boolean.TRUE);
                        }
                    } else {
                        Exception exception = task.getException();
                        // Only a ResolvableApiException leads to a resolution screen. Any other
                        // exception, or none at all, is handled as a plain failure.
                        if (!(exception instanceof ResolvableApiException)) {
                            exception = null;
                        }

                        ResolvableApiException resolvable = (ResolvableApiException) exception;
                        if (resolvable == null) {
                            if (callback != null) {
                                callback.invoke(Boolean.FALSE);
                            }

                            Exception failure = task.getException();
                            if (failure != null) {
                                failure.getMessage();
                            }
                        } else {
                            try {
                                // Launches the resolution from the activity with requestId as its
                                // request code. No callback is invoked on this path, so the caller
                                // learns the outcome from the activity result.
                                resolvable.startResolutionForResult(SmartLockCredentialStore.this.getActivity(), requestId);
                            } catch (IntentSender.SendIntentException e) {
                                throw rethrow(e);
                            }
                        }
                    }
                }

                // Propagates the checked exception unchanged, as the caller does not declare it
                @SuppressWarnings("unchecked")
                private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                    // The cast to T is unchecked and erased, so no ClassCastException occurs. The
                    // compiler also accepts the throw without a throws clause for the checked
                    // type.
                    throw (T) thrown;
                }
            });
        }
    }

    public void delete(String name, String password) {
        Intrinsics.checkNotNullParameter(name, "name");
    }

    /**
     * Requests stored credentials with password sign-in enabled, through a GoogleApiClient view of
     * a client built from the context. The result reaches status through StatusResultCallback.
     */
    public void requestHint(Function1<? super CredentialRequestResult, Unit> status) {
        Intrinsics.checkNotNullParameter(status, "status");
        CredentialRequest.Builder requestBuilder = new CredentialRequest.Builder();
        requestBuilder.setPasswordLoginSupported(true);
        CredentialRequest request = requestBuilder.build();
        Auth.CredentialsApi.request(Credentials.getClient(this.context, this.client).asGoogleApiClient(), request)
                .setResultCallback(new StatusResultCallback<>(status));
    }

    public SmartLockCredentialStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        CredentialsOptions.Builder optionsBuilder = new CredentialsOptions.Builder();
        // Forcing the save prompt applies to every save and requestHint call, because they all
        // reuse these options.
        optionsBuilder.forceEnableSaveDialog();
        this.client = optionsBuilder.build();
    }
}
