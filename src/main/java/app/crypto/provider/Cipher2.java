package app.crypto.provider;

import m.o_2;
import m.u.c.l_2;

/**
 *
 * String cryptography provider
 *
 */
public interface Cipher2<RawData, EncryptedData> {

    EncryptedData encrypt(RawData data, l_2<? super Exception, o_2> errorHandler);

    RawData decrypt(EncryptedData data, l_2<? super Exception, o_2> errorHandler);
}
