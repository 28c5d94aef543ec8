/*
 * Declares a two-way conversion between raw and encrypted values, with each direction reporting
 * failures to a supplied error callback.
 */
package app.crypto.provider;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 *
 * String cryptography provider
 *
 */
public interface Cipher2<RawData, EncryptedData> {

    EncryptedData encrypt(RawData data, Function1<? super Exception, Unit> errorHandler);

    RawData decrypt(EncryptedData data, Function1<? super Exception, Unit> errorHandler);
}
