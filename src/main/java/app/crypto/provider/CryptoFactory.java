package app.crypto.provider;

import android.content.Context;
import android.os.Build;

import app.security.crypto.KeystoreStringCipher;
import app.security.crypto.LegacyStringCipher;

import m.k_2;
import m.u.d.j_2;

/**
 * Provides a string cipher based on Android SDK version
 */
public final class CryptoFactory {

    public static final CryptoFactory INSTANCE = new CryptoFactory();

    public final Cipher2<String, String> create(Context context) {
        j_2.f(context, "context");

        try {
            m.j_2.a companion = m.j_2.p;
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                       ? (Cipher2) (new KeystoreStringCipher())
                       : (Cipher2) (new LegacyStringCipher(context, ""));
        } catch (Throwable e) {
            m.j_2.a companion = m.j_2.p;
            Object result = k_2.a(e);
            m.j_2.b(result);
            return (Cipher2) (m.j_2.d(result) != null ? new LegacyStringCipher(context, "") : result);
        }
    }
}
