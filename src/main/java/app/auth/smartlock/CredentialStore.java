/*
 * Contract for saving a named password under a request id and reporting the outcome through a
 * boolean callback. The three-argument save forwards to the four-argument one, passing a callback
 * that ignores the result.
 */
package app.auth.smartlock;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Credential store
 */
public interface CredentialStore {
    void save(int requestId, String name, String password, Function1<? super Boolean, Unit> callback);

    default void save(int requestId, String name, String password) {
        save(requestId, name, password, NoOpBooleanCallback.INSTANCE);
    }

    static final class CredentialStoreDefaults {
        // Substitutes the no-op callback when bit 3 of the mask marks it as omitted
        public static void save(CredentialStore store, int requestId, String name, String password, Function1 callback, int mask, Object handler) {
            // Any non-null handler is rejected with UnsupportedOperationException before anything
            // is saved.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: save");
            }
            store.save(requestId, name, password, (mask & 8) != 0 ? NoOpBooleanCallback.INSTANCE : callback);
        }
    }
}
