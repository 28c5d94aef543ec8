/*
 * Supplies the AES key used by EncryptedPreferences. Below API 23, a random key is wrapped with an
 * RSA pair held in the Android key store and stored as Base64 in a file named after the alias.
 * From API 23 on, the key is generated inside the key store. If a wrapped key exists on API 23+,
 * getOrCreateKey deletes the file and returns that key with allowFallback set, so the next call
 * creates the key-store AES key that the caller re-encrypts with.
 */
package app.secure.prefs

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Calendar
import java.util.GregorianCalendar
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

class KeyStoreKeyProvider(
    private val context: Context,
    private val alias: String,
    private val type: BlockMode = BlockMode.CBC
) {
    /**
     * Creates a random 32-byte (AES-256) key, wraps it with the RSA public key, writes the Base64
     * form over the file, and returns the plain key for immediate use.
     */
    private fun wrapKey(file: File, cipher: Cipher, key: KeyStore.PrivateKeyEntry): SecretKey {
        val wrapKey = ByteArray(32)
        SecureRandom().apply { nextBytes(wrapKey) }

        val publicKey = key.certificate.publicKey
        cipher.init(Cipher.WRAP_MODE, publicKey)

        val unlockKey = SecretKeySpec(wrapKey, "AES")
        val encodedKey = Base64.encodeToString(cipher.wrap(unlockKey), Base64.NO_PADDING or Base64.NO_WRAP)

        file.writeText(encodedKey)

        return unlockKey
    }

    /**
     * Generates the RSA pair under the alias through the pre-API 23 KeyPairGeneratorSpec, with
     * serial 1 and validity from now for 100 years.
     */
    private fun createRsaKeyPair() {
        val start = GregorianCalendar()

        GregorianCalendar().also {
            it.add(Calendar.YEAR, 100)
        }.let {

            val specs = KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(X500Principal("CN=$alias"))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.time)
                .setEndDate(it.time)
                .build()

            val generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
            generator.initialize(specs)
            generator.generateKeyPair()
        }
    }

    fun getOrCreateKey(): KeyHolder {
        // Cases: file present and unwrappable on API 23+ → file deleted and key returned with
        // allowFallback true; the same below API 23 → file kept and false; file absent or empty on
        // API 23+ → createAesKey; below API 23 → loadKey(true) wraps and stores a new key.
        var allowFallback = false

        val file = File(context.filesDir, alias).also { context.filesDir.mkdirs() }

        if (file.exists()) {
            loadKey(allowFallback)?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    file.delete()
                }

                allowFallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                return KeyHolder(it, allowFallback)
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return createAesKey()
        }

        // The !! holds because loadKey(true) cannot yield null: without a usable file, wrapKey
        // supplies the key.
        return KeyHolder(loadKey(allowFallback = true)!!, allowFallback)
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun createAesKey(): KeyHolder {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

        // the legacy RSA pair, still under the alias once its wrapped key is taken, is replaced by a new AES key
        if (keyStore.getEntry(alias, null) is KeyStore.SecretKeyEntry) {
            // An existing AES entry is reused, so after migration each later call returns the same
            // key with allowFallback false.
            val entry = keyStore.getEntry(alias, null) as KeyStore.SecretKeyEntry
            return KeyHolder(entry.secretKey, false)
        }

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")

        // CBC pairs with PKCS7 padding and GCM with none; EncryptedPreferences uses the default
        // CBC with AES/CBC/PKCS7Padding, which must match these key restrictions.
        val blockModeArg = when(type) {
            BlockMode.CBC -> KeyProperties.BLOCK_MODE_CBC
            BlockMode.GCM -> KeyProperties.BLOCK_MODE_GCM
        }

        val paddingArg = when(type) {
            BlockMode.CBC -> KeyProperties.ENCRYPTION_PADDING_PKCS7
            BlockMode.GCM -> KeyProperties.ENCRYPTION_PADDING_NONE
        }

        // Randomized encryption is turned off because EncryptedPreferences supplies its own IV
        // when encrypting, which the key store otherwise refuses.
        keyGenerator.init(KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(256)
            .setBlockModes(blockModeArg)
            .setEncryptionPaddings(paddingArg)
            .setRandomizedEncryptionRequired(false)
            .build())

        return KeyHolder(keyGenerator.generateKey(), false)
    }

    /**
     * Creates the RSA pair if the alias is missing, then unwraps the file's key. Without a usable
     * file, it either wraps a new key when allowFallback is set or returns null from inside the
     * with block.
     */
    private fun loadKey(allowFallback: Boolean): SecretKey? {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

        if (!keyStore.containsAlias(alias)) {
            createRsaKeyPair()
        }

        var unlockKey: SecretKey? = null

        with(keyStore.getEntry(alias, null) as KeyStore.PrivateKeyEntry) {
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")

            val file = File(context.filesDir, alias)
            context.filesDir.mkdirs()

            unlockKey = (if (file.exists()) unwrapKey(file, cipher, this) else null)
                ?: if (allowFallback) wrapKey(file, cipher, this) else return null
        }

        return unlockKey
    }

    /**
     * An empty file gives null; a non-empty one is Base64-decoded and unwrapped with the RSA
     * private key as an AES secret key.
     */
    private fun unwrapKey(file: File, cipher: Cipher, entry: KeyStore.PrivateKeyEntry): SecretKey? {
        cipher.init(Cipher.UNWRAP_MODE, entry.privateKey)
        return file.readText()?.takeIf { it.isNotEmpty() }?.let {
            val data = Base64.decode(it, Base64.NO_PADDING or Base64.NO_WRAP)
            cipher.unwrap(data, KeyProperties.KEY_ALGORITHM_AES, Cipher.SECRET_KEY) as SecretKey
        }
    }

    enum class BlockMode {
        CBC,
        GCM
    }
}
