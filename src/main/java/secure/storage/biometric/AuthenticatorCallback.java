package secure.storage.biometric;

import android.app.Activity;

public interface AuthenticatorCallback {
    void onSuccess(boolean passed);

    void onFailure();

    Activity activity();
}
