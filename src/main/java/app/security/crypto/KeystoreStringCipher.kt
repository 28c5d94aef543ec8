/*
 * Encrypts and decrypts strings with AES-GCM under a StrongBox-backed key held in the Android
 * Keystore, which is loaded or generated once at construction. encrypt lets the cipher pick a
 * fresh IV and returns the Base64 ciphertext and IV joined by ']'. decrypt splits that text back
 * and uses the IV with a 128-bit tag. Every failure, including null input, goes to onError and
 * yields null.
 */
package app.security.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import app.crypto.provider.Cipher2
import java.security.Key
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class KeystoreStringCipher(): Cipher2<String, String> {

    /**
     * One Cipher is shared by both methods, and each call re-initialises it before doFinal, so no
     * cipher state carries over from a previous call.
     */
    private val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
    private val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
    // retrieve the existing key or create a new one if it does not exist
    private val secretKey: Key = if (keyStore.containsAlias(STRONG_BOX_KEY_ALIAS)) {
        keyStore.getKey(STRONG_BOX_KEY_ALIAS, null)
    } else {
        // Generation throws if the key cannot be created, for example on a device without
        // StrongBox hardware, and that exception escapes the constructor.
        generateKeystoreKey(STRONG_BOX_KEY_ALIAS).also { keyStore.setKeyEntry(STRONG_BOX_KEY_ALIAS, it, null, null) }
    }

    override fun decrypt(data: String?, onError: ((Exception) -> Unit)?): String? {
        return try {
            // split payload into encrypted data and IV
            val dataWrapper = EncryptedPayload.parsePayload(data!!)
            // initialize cipher with the IV
            cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, dataWrapper.iv))
            val bytes = cipher.doFinal(dataWrapper.data)
            String(bytes)
        } catch (ex: Exception) {
            onError?.invoke(ex)
            null
        }
    }

    override fun encrypt(data: String?, onError: ((Exception) -> Unit)?): String? {
        return try {
            // initialize cipher with secret key; the cipher generates the IV
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            // The IV generated for this call is read after doFinal; decrypt needs exactly this IV,
            // so it travels inside the payload.
            val encrypted = cipher.doFinal(data!!.toByteArray())
            // return payload with encrypted data and IV
            EncryptedPayload(encrypted, cipher.iv).toString()
        } catch (err: Exception) {
            onError?.invoke(err)
            null
        }
    }

    private fun generateKeystoreKey(alias: String): SecretKey {
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
        val keySpec = KeyGenParameterSpec.Builder(
            alias, KeyProperties.PURPOSE_ENCRYPT.or(KeyProperties.PURPOSE_DECRYPT))
            .setKeySize(128)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setIsStrongBoxBacked(true)
            .build()
        keyGenerator.init(keySpec)
        return keyGenerator.generateKey()
    }

    private class EncryptedPayload(val data: ByteArray, val iv: ByteArray) {

        companion object {
            fun parsePayload(encryptedData: String): EncryptedPayload {
                // Base64 output never contains ']', so well-formed text splits into two parts; a
                // missing part throws IndexOutOfBoundsException, which decrypt reports through
                // onError.
                val parts = encryptedData.split("]")
                val data = Base64.decode(parts[0], Base64.DEFAULT)
                val iv = Base64.decode(parts[1], Base64.DEFAULT)
                return EncryptedPayload(data, iv)
            }
        }

        override fun toString(): String {
            return "${Base64.encodeToString(data, Base64.DEFAULT)}]${Base64.encodeToString(iv, Base64.DEFAULT)}"
        }
    }

    private companion object {
        const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        const val STRONG_BOX_KEY_ALIAS = "com.ralrevex.orionandroid.security.STRONG_BOX_KEY_ALIAS"
        const val CIPHER_TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
