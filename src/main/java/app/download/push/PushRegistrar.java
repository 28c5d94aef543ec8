/*
 * Contract for setting and reading a push registration token, registering observers of
 * registration, and unregistering.
 */
package app.download.push;

import android.content.Context;

import com.briridor.virtuososdk.client.IPushRegistrationObserver;

public interface PushRegistrar {
    void setRegistrationId(String pushToken);
    int registerObserver(IPushRegistrationObserver callbackImpl);
    String getRegistrationId();
    void unregister();

    String getPushToken(Context context);
}
