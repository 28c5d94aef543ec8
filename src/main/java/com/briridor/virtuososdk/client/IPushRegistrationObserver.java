package com.briridor.virtuososdk.client;

/** Told the outcome of registering the device for push messages. */
public interface IPushRegistrationObserver {
    void onRegistrationResult(int result, int responseCode);
}
