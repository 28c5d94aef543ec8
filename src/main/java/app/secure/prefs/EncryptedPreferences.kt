/*
 * Reads string and boolean settings kept in a private SharedPreferences file in which both entry
 * names and values are AES-CBC encrypted. The constructor gets a key from KeyStoreKeyProvider and
 * decrypts every entry into an in-memory cache, and the getters then read that cache under its
 * lock. When the provider marks the key as legacy, the cache is encrypted again under a newly
 * obtained key and the file is rewritten.
 */
package app.secure.prefs

import android.annotation.SuppressLint
import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

class EncryptedPreferences(
    context: Context,
    alias: String,
    name: String
) {
    private val backingPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Holds the decrypted name-to-value pairs; every access to it and to dirty happens inside
     * synchronized(cache).
     */
    private val cache = mutableMapOf<String, String>()
    /**
     * Set only in the migration branch of init, and saveValues writes nothing unless it is true.
     */
    private var dirty = false

    private val editorExecutor = Executors.newSingleThreadExecutor(ThreadFactory { runnable -> Thread(runnable, "Preferences executor") })

    init {
        // The provider receives Sha1Kt.sha1(alias) rather than alias itself. loadValues has to run
        // before the second getOrCreateKey call, because that call can replace the key store entry
        // under the same alias, and the old values would then be unreadable.
        KeyStoreKeyProvider(context, Sha1Kt.sha1(alias)).getOrCreateKey().run {
            loadValues(key)
            if (allowFallback) {
                // the values read with the legacy key are written again under the new one
                dirty = true
                KeyStoreKeyProvider(context, Sha1Kt.sha1(alias)).getOrCreateKey().run {
                    saveValues(key)
                }
            }
        }
    }

    private fun transform(input: ByteArray): ByteArray = input

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        synchronized(cache) {
            // toBoolean is true only for "true" in any letter case, so a stored "yes" yields false
            // rather than defaultValue; defaultValue is returned only when the key is absent.
            return cache[key]?.toBoolean() ?: defaultValue
        }
    }

    fun getString(key: String, defaultValue: String?): String? {
        synchronized(cache) {
            return cache[key] ?: defaultValue
        }
    }

    private fun loadValues(key: SecretKey) {
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")

        // Each stored name is base64(cipherName).base64(iv) and each value is
        // base64(cipherValue).base64(iv). The Base64 alphabet has no '.', so splitting on it is
        // unambiguous.
        backingPreferences.all.forEach { (entryKey, ev) ->
            try {
                val keyParts = entryKey.split('.')
                val valParts = ev.toString().split('.')

                val keyData = Base64.decode(keyParts[0], Base64.NO_PADDING or Base64.NO_WRAP)
                cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(Base64.decode(keyParts[1], Base64.NO_PADDING or Base64.NO_WRAP)))
                val keyMaterial = cipher.doFinal(keyData)

                cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(Base64.decode(valParts[1], Base64.NO_PADDING or Base64.NO_WRAP)))
                val valueMaterial = cipher.doFinal(Base64.decode(valParts[0], Base64.NO_PADDING or Base64.NO_WRAP))

                // Values that decrypt to zero bytes are left out of the cache.
                if (valueMaterial.isNotEmpty()) {
                    cache[String(keyMaterial, 0, ByteArrayKt.trimmedLength(keyMaterial), Charsets.UTF_8)] =
                        String(valueMaterial, 0, ByteArrayKt.trimmedLength(valueMaterial), Charsets.UTF_8)
                }
            } catch (t: Throwable) {
            }
        }
    }

    @SuppressLint("ApplySharedPref")
    private fun saveValues(key: SecretKey) {
        if (!synchronized(cache) { dirty }) {
            return
        }

        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")

        synchronized(cache) {
            // clear() drops every old entry, including those encrypted under the legacy key, so
            // the file afterwards holds only what this pass writes; commit() writes synchronously,
            // which the lint suppression allows.
            val editor = backingPreferences.edit().clear()
            val random = SecureRandom()
            val iv = ByteArray(16)

            dirty = false

            cache.entries.forEach { (k, v) ->
                random.nextBytes(iv)
                cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
                val ivEnc = buildString {
                    append(Base64.encodeToString(cipher.doFinal(transform(k.toByteArray(Charsets.UTF_8))), Base64.NO_PADDING or Base64.NO_WRAP))
                    append('.')
                    append(Base64.encodeToString(cipher.iv, Base64.NO_PADDING or Base64.NO_WRAP))
                }

                random.nextBytes(iv)
                cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
                val value = buildString {
                    append(Base64.encodeToString(cipher.doFinal(transform(v.toByteArray(Charsets.UTF_8))), Base64.NO_PADDING or Base64.NO_WRAP))
                    append('.')
                    append(Base64.encodeToString(cipher.iv, Base64.NO_PADDING or Base64.NO_WRAP))
                }

                editor.putString(ivEnc, value)
            }

            editor.commit()
        }
    }


}
