/*
 * Provides a string cipher whose behaviour is picked by the algorithm name: "Base64" only encodes
 * and decodes without line wraps, "SHA-1" runs AES/CBC/PKCS5Padding, and any other name returns
 * null both ways without calling onError. The AES key and IV are set up once in init. A failure
 * there is stored and rethrown on each AES call, so it surfaces through onError rather than from
 * the constructor.
 */
package app.security.crypto

import android.content.Context
import android.provider.Settings
import android.util.Base64
import app.crypto.provider.Cipher2
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class LegacyStringCipher(context: Context,
                         private val algorithm: String
): Cipher2<String, String> {

    private var secretKey: SecretKeySpec? = null
    private var ivSpec: IvParameterSpec? = null
    private var initError: Throwable? = null

    init {
        if (algorithm == "SHA-1") {
            // AES key is derived from the SHA-1 digest of the device's ANDROID_ID
            runCatching {
                val algorithmDigest = MessageDigest.getInstance("SHA-1")
                // A null ANDROID_ID makes toByteArray throw, and that failure lands in initError.
                val deviceId = Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
                val bytes = algorithmDigest.digest(deviceId.toByteArray(StandardCharsets.UTF_8))
                // A SHA-1 digest is 20 bytes; copyOf(16) keeps the first 16, giving an AES-128
                // key.
                val key = bytes.copyOf(KEY_LENGTH)
                secretKey = SecretKeySpec(key, "AES")
                ivSpec = IvParameterSpec(DEFAULT_IV)
            }.exceptionOrNull()?.also {
                it.message ?: it::class.java.name
                initError = it
            }
        }
    }

    override fun decrypt(data: String?, onError: ((Exception) -> Unit)?): String? {
        return runCatching {
            when(algorithm) {
                "Base64" -> String(Base64.decode(data, Base64.NO_WRAP))
                "SHA-1" -> decryptAes(data)
                else -> null
            }
        }.onFailure {
            onError?.invoke(it as Exception)
        }.getOrNull()
    }

    override fun encrypt(data: String?, onError: ((Exception) -> Unit)?): String? {
        return runCatching {
            when(algorithm) {
                "Base64" -> Base64.encodeToString(data?.toByteArray(), Base64.NO_WRAP)
                "SHA-1" -> encryptAes(data)
                else -> null
            }
        }.onFailure {
            onError?.invoke(it as Exception)
        }.getOrNull()
    }

    private fun decryptAes(encrypted: String?): String {
        // Rethrown wrapped, so onError receives an IllegalStateException whose cause is the init
        // failure.
        initError?.let { throw IllegalStateException("AES key derivation failed", it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)
        val data = Base64.decode(encrypted, Base64.DEFAULT)
        val original = cipher.doFinal(data)
        return String(original)
    }

    private fun encryptAes(decrypted: String?): String {
        initError?.let { throw IllegalStateException("AES key derivation failed", it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)
        val data = cipher.doFinal(decrypted?.toByteArray())
        // The output uses Base64.DEFAULT, which wraps lines, unlike the NO_WRAP flag of the Base64
        // branch; decryptAes decodes it with the same DEFAULT flag.
        return Base64.encodeToString(data, Base64.DEFAULT)
    }

    companion object {
        // fixed IV for AES/CBC
        private val DEFAULT_IV = byteArrayOf(
            92, 50, 127, 1, 61, 101, 29, 2,
            68, 123, 47, 107, 25, 122, 26, 127
        )

        /**
         * This is 16, the IV length, and it is also the AES key length in bytes.
         */
        val KEY_LENGTH = DEFAULT_IV.size
    }
}
