/*
 * Implements ValueCodec with the cipher that CryptoFactory creates for the given context. encode
 * encrypts a string and decode decrypts it, and both pass null as the second argument.
 */
package app.zalneren.storage;

import android.content.Context;

import app.crypto.provider.Cipher2;
import app.crypto.provider.CryptoFactory;
import app.flow.web.ValueCodec;

public final class SecureStorage implements ValueCodec {

    public Cipher2<String, String> storage;

    public SecureStorage(Context context) {
        storage = CryptoFactory.INSTANCE.create(context);
    }

    @Override
    public String encode(String key) {
        return storage.encrypt(key, null);
    }

    @Override
    public String decode(String key) {
        return storage.decrypt(key, null);
    }
}
