package app.offline.engine;

import com.briridor.virtuososdk.client.IPushRegistrationObserver;

/**
 * One shared, stateless instance. onRegistrationResult only builds a message from the two codes and changes no state.
 */
public final class PushRegistrationLogger implements IPushRegistrationObserver {
    public static final PushRegistrationLogger instance = new PushRegistrationLogger();

    @Override
    public final void onRegistrationResult(int result, int responseCode) {
        String message = "EngineStarter. FCM result: " + result + " " + responseCode;
    }
}
