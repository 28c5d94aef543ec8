package secure.storage.biometric;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

/**
 * Asks the device's biometric service, through the framework's BiometricPrompt, whether the user
 * can authenticate, and lets them do so.
 */
public final class BiometricPromptAuthenticator {
    private final Context context;

    public BiometricPromptAuthenticator(Context context) {
        this.context = context;
    }

    /**
     * True only where biometrics are enrolled and usable; always false before Android 10.
     */
    public boolean canAuthenticate() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        BiometricManager manager = context.getSystemService(BiometricManager.class);
        return manager != null && manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * A recognised user answers onSuccess(true). The cancel button, a dismissed prompt, an error or a
     * device that can't authenticate answer onFailure. An unrecognised try leaves the prompt open.
     */
    public void authenticate(FragmentActivity activity, String title, String subtitle, AuthenticatorCallback callback) {
        if (!canAuthenticate()) {
            callback.onFailure();
            return;
        }
        Executor executor = activity.getMainExecutor();
        BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setNegativeButton(activity.getString(android.R.string.cancel), executor, (dialog, which) -> callback.onFailure())
                .build();
        prompt.authenticate(new CancellationSignal(), executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                callback.onSuccess(true);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                callback.onFailure();
            }
        });
    }
}
