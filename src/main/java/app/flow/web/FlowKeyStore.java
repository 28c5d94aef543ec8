package app.flow.web;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Storing and retrieving the session key.
 *
 * <p>Implemented by components that need to persist and provide access
 * to the current session key.</p>
 */
public interface FlowKeyStore {

    /**
     * Retrieves the currently stored key.
     *
     * @return the stored key
     */
    @Nullable
    String getStoredKey();

    /**
     * Stores the given key for later retrieval.
     *
     * @param key the key to store (Never null)
     */
    void storeKey(@NonNull String key);

    /**
     * Clears the stored key.
     */
    void clear();
}
