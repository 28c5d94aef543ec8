/*
 * Chooses a string cipher by Android API level: API 28 and above get a keystore-backed cipher, and
 * older devices get a legacy cipher built from the context. If building the cipher throws, the
 * legacy cipher is returned instead.
 */
package app.crypto.provider;

import android.content.Context;
import android.os.Build;

import app.security.crypto.KeystoreStringCipher;
import app.security.crypto.LegacyStringCipher;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Provides a string cipher based on Android SDK version
 */
public final class CryptoFactory {

    public static final CryptoFactory INSTANCE = new CryptoFactory();

    public final Cipher2<String, String> create(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        try {
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                       ? (Cipher2) (new KeystoreStringCipher())
                       : (Cipher2) (new LegacyStringCipher(context, ""));
        } catch (Throwable e) {
            Object result = ResultKt.createFailure(e);
            // The caught throwable is wrapped as a Result failure whose exception is the non-null
            // throwable, so this branch always returns a new legacy cipher.
            return (Cipher2) ((result instanceof Result.Failure ? ((Result.Failure) result).exception : null) != null ? new LegacyStringCipher(context, "") : result);
        }
    }
}
