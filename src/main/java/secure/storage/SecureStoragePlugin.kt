/*
 * Exposes a Flutter method channel that stores string values encrypted in the "SECURE_STORAGE"
 * preferences, saves and requests Smart Lock credentials, and runs biometric prompts. setItem
 * encrypts with AES-GCM and stores Base64 ciphertext under the key and the IV under key + "_iv";
 * getItem reads both back and decrypts. The AES key comes from the Android Keystore on API 23+, or
 * on older devices from a random key wrapped by a Keystore RSA pair and kept in a file.
 * onAttachedToEngine must run first, because it creates every lateinit field that the calls use.
 * Asynchronous credential data and outcomes leave through two event channels via the shared
 * companion callbacks.
 */
package secure.storage

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Parcelable
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.annotation.NonNull
import androidx.annotation.RequiresApi
import androidx.fragment.app.FragmentActivity
import channel.bridge.EventChannelHandler
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.gson.Gson
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import secure.storage.biometric.AuthenticatorCallback
import secure.storage.biometric.BiometricPromptAuthenticator
import secure.storage.callbacks.CredentialsEvent
import secure.storage.callbacks.ResultEvent
import secure.storage.callbacks.SecureStorageCallbacks
import app.auth.model.AuthResult
import app.auth.model.CredentialRequestMode
import app.auth.model.Credentials
import app.auth.model.SystemAuthModel
import app.auth.model.SystemAuthenticationResult
import app.auth.smartlock.SmartLockCredentialStore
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
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

class SecureStoragePlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    private lateinit var keyStore: KeyStore
    private lateinit var context: Context
    private lateinit var prefs: SharedPreferences
    private lateinit var keystoreAlias: String
    private lateinit var secretKey: SecretKey
    private lateinit var smartLockApi: SmartLockCredentialStore
    private lateinit var biometricPromptAuthenticator: BiometricPromptAuthenticator
    private lateinit var activity: Activity

    /**
     * Turns a credential-save outcome into a PromptToStoreCredentials result event. The event is
     * dropped when no Dart listener is subscribed to the result channel.
     */
    fun onSaveCredentialsResult(success: Boolean) {
        if (success) {
            callbacks.resultEvent?.send(
                SystemAuthenticationResult(CredentialRequestMode.PromptToStoreCredentials, AuthResult.Success)
            )
        } else {
            callbacks.resultEvent?.send(
                SystemAuthenticationResult(CredentialRequestMode.PromptToStoreCredentials, AuthResult.Failure)
            )
        }
    }

    /**
     * Same as onSaveCredentialsResult, but tags the outcome as Prefilled, the mode used by the
     * credential request flow.
     */
    fun onCredentialsRequestResult(success: Boolean) {
        if (success) {
            callbacks.resultEvent?.send(SystemAuthenticationResult(CredentialRequestMode.Prefilled, AuthResult.Success))
        } else {
            callbacks.resultEvent?.send(SystemAuthenticationResult(CredentialRequestMode.Prefilled, AuthResult.Failure))
        }
    }

    /**
     * A non-null parcelable must be a Credential, or the cast throws. A null password is sent as
     * "". Null input sends a null credentials event, which is how failures are reported elsewhere
     * too.
     */
    fun onCredentialReceived(parcelable: Parcelable?) {
        if (parcelable != null) {
            val credential = parcelable as Credential
            callbacks.credentialsEvent?.send(Credentials(credential.id, credential.password ?: ""))
        } else {
            callbacks.credentialsEvent?.send(null)
        }
    }

    /**
     * Both the plugin and the Smart Lock store keep the activity. The biometric branches and Smart
     * Lock resolution need it, so those calls fail until this has run.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        smartLockApi.activity = binding.activity
    }

    /**
     * Registering the handler before initialize is fine because platform-channel calls are
     * dispatched on the main thread after this method returns.
     */
    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(
            flutterPluginBinding.flutterEngine.dartExecutor,
            "com.melvato.plugins/secure_storage"
        )
        channel.setMethodCallHandler(this)
        initialize(flutterPluginBinding)
    }

    override fun onDetachedFromActivity() {}

    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * Each branch must answer result exactly once. Most answer immediately, and the biometric
     * branches answer from their callback.
     */
    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) = when (call.method) {
        "getItem" -> getItem(result, call.arguments)
        "setItem" -> setItem(result, call.arguments)
        "clear" -> clear(result)

        "setSecureCredentials" -> saveCredentials(result, call.arguments)
        "getSecureCredentials" -> {
            // Returns null at once. The actual credentials and outcome arrive later on the
            // credentials and result event channels.
            requestCredentials()
            result.success(null)
        }

        "getAvailableSystemAuthType" -> {
            // The reported type is always "other". Only the canAuthenticate value varies.
            val systemTpe = "other"
            try {
                val canAuth = biometricPromptAuthenticator.canAuthenticate()
                val data = SystemAuthModel(systemTpe, canAuth)
                result.success(Gson().toJson(data))
            } catch (e: Throwable) {
                // Any failure is reported with empty code and message and the throwable as
                // details.
                result.error("", "", e)
            }
        }

        "associatePinWithSystemAuth" -> result.success(true)

        "getSystemAuthForScreenLock" -> {
            // Requires an attached activity that is a FragmentActivity, or the cast throws. A
            // false or failed prompt both reply false.
            biometricPromptAuthenticator.authenticate(
                activity as FragmentActivity,
                extractTitle(call.arguments), extractSubtitle(call.arguments), object : AuthenticatorCallback {
                    override fun onSuccess(passed: Boolean) {
                        result.success(passed)
                    }

                    override fun onFailure() {
                        result.success(false)
                    }

                    override fun activity(): Activity? {
                        return activity
                    }
                }
            )
        }

        "getAssociatedPinWithSystemAuth" -> {
            // Same prompt and reply mapping as getSystemAuthForScreenLock. No PIN is read or
            // stored here.
            biometricPromptAuthenticator.authenticate(
                activity as FragmentActivity,
                extractTitle(call.arguments), extractSubtitle(call.arguments), object : AuthenticatorCallback {
                    override fun onSuccess(passed: Boolean) {
                        result.success(passed)
                    }

                    override fun onFailure() {
                        result.success(false)
                    }

                    override fun activity(): Activity? {
                        return activity
                    }
                }
            )
        }

        "removeAssociatedPinWithSystemAuth" -> {
            result.success(null)
        }

        else -> result.notImplemented()
    }

    /**
     * A configuration change reattaches with a new activity, so both references are refreshed.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    /**
     * Returns null in three cases: the key is absent, its value is null, or its "_iv" entry is
     * missing. A decrypt failure, such as a wrong key or altered data, propagates as an exception.
     */
    private fun getItem(result: Result, arguments: Any) {
        val key = arguments as String
        if (!prefs.contains(key)) {
            result.success(null)
            return
        }
        val encoded = prefs.getString(key, null)
        if (encoded == null) {
            result.success(null)
            return
        }

        val encrypted = Base64.decode(encoded, Base64.NO_WRAP)
        val ivString = prefs.getString("${key}_iv", null)
        if (ivString == null) {
            result.success(null)
            return
        }
        val ivArray = Base64.decode(ivString, Base64.NO_WRAP)

        val cleartext = decrypt(secretKey, encrypted, ivArray)
        result.success(cleartext)
    }

    /**
     * Removes every stored value and IV, but the Keystore key and the legacy key file stay.
     */
    private fun clear(result: Result) {
        prefs.edit().clear().commit()
        result.success(null)
    }

    /**
     * Expects a two-element list [key, value]. For example, ["token", "abc"] writes "token" with
     * the ciphertext and "token_iv" with its IV.
     */
    private fun setItem(result: Result, arguments: Any) {
        val keyValue = arguments as List<String>
        val key = keyValue[0]
        val value = keyValue[1]

        val editor = prefs.edit()
        val encrypted = Base64.encode(encrypt(secretKey, value), Base64.DEFAULT).toString(Charsets.UTF_8)
        // Must come after the encrypt call above, since encrypt stores the IV it generated in the
        // shared companion field.
        val ivString = Base64.encode(iv, Base64.DEFAULT).toString(Charsets.UTF_8)

        editor.putString(key, encrypted)
        editor.putString("${key}_iv", ivString)
        // commit writes synchronously, so the value is persisted before success is returned.
        editor.commit()

        result.success(null)
    }

    // API 23+: the AES key is generated and kept inside the Android Keystore
    @RequiresApi(Build.VERSION_CODES.M)
    @Suppress("UsePropertyAccessSyntax")
    private fun initKeyStore() {
        // The key is created once per alias and reused across launches, so values written earlier
        // stay decryptable.
        keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        val containsAlias = keyStore.containsAlias(keystoreAlias)
        if (!containsAlias) {
            generateAesKey()
        }

        // Read back even right after generation, so secretKey always holds the Keystore entry.
        val keyEntry = keyStore.getEntry(keystoreAlias, null)
        if (keyEntry is KeyStore.SecretKeyEntry) {
            secretKey = keyEntry.secretKey
        }
    }

    // Older devices: a random AES key is wrapped with a Keystore RSA key pair and stored in a file
    private fun initLegacyKey() {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        if (!keyStore.containsAlias(keystoreAlias)) {
            createRsaKeyPair()
        }
        // The same alias names both the RSA pair in the Keystore and the file holding the wrapped
        // AES key.
        val keyEntry = keyStore.getEntry(keystoreAlias, null) as KeyStore.PrivateKeyEntry
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        val keysDataFile = File(context.filesDir, keystoreAlias)
        context.filesDir.mkdirs()
        // An existing, non-empty file is unwrapped. A missing or empty file gets a new random key,
        // which is written to it.
        secretKey = keysDataFile.takeIf { it.exists() }?.let { readWrappedKey(it, cipher, keyEntry) }
            ?: wrapAndStoreKey(keysDataFile, cipher, keyEntry)
    }

    /**
     * A non-map argument, or a missing or non-string field, yields an empty username or password.
     */
    private fun parseCredentials(arguments: Any) = (arguments as? Map<String, Any?>).let {
        val username = (it?.get("username") as? String).orEmpty()
        val password = (it?.get("password") as? String).orEmpty()
        Credentials(username, password)
    }

    private fun requestCredentials() {
        // Only one event pair is sent per outcome. A successful status without a credential
        // returns without sending anything.
        smartLockApi.requestHint { requestResult ->
            val status = requestResult.status
            when {
                status.isSuccess -> {
                    val cred = requestResult.credential ?: return@requestHint
                    // The credential is deleted from Smart Lock before it is forwarded to Dart.
                    smartLockApi.delete(cred.id, cred.password)
                    callbacks.credentialsEvent?.send(Credentials(cred.id, cred.password ?: ""))
                    callbacks.resultEvent?.send(
                        SystemAuthenticationResult(CredentialRequestMode.Prefilled, AuthResult.Success)
                    )
                }
                status.isCanceled -> {
                    callbacks.credentialsEvent?.send(null)
                    callbacks.resultEvent?.send(
                        SystemAuthenticationResult(CredentialRequestMode.Prefilled, AuthResult.Failure)
                    )
                }
                // Launches the resolution UI with request code 13. No event is sent here when it
                // starts.
                status.statusCode == CommonStatusCodes.RESOLUTION_REQUIRED -> try {
                    status.startResolutionForResult(smartLockApi.activity, 13)
                } catch (e: Throwable) {
                    callbacks.credentialsEvent?.send(null)
                    callbacks.resultEvent?.send(
                        SystemAuthenticationResult(CredentialRequestMode.Prefilled, AuthResult.Failure)
                    )
                }
                else -> {
                    callbacks.credentialsEvent?.send(null)
                    callbacks.resultEvent?.send(
                        SystemAuthenticationResult(CredentialRequestMode.Prefilled, AuthResult.Failure)
                    )
                }
            }
        }
    }

    private fun initialize(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        prefs = context.getSharedPreferences("SECURE_STORAGE", Context.MODE_PRIVATE)
        // For example, package "com.example.app" gives alias "SS_AES_com.example.app".
        keystoreAlias = "SS_AES_${context.packageName}"
        smartLockApi = SmartLockCredentialStore(context)
        biometricPromptAuthenticator = BiometricPromptAuthenticator(context)
        when {
            // Chooses the key source by API level. Both paths leave secretKey set before any
            // getItem or setItem.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> initKeyStore()
            else -> initLegacyKey()
        }
        registerChannels(binding)
    }

    private fun registerChannels(binding: FlutterPlugin.FlutterPluginBinding) {
        // The first lambda stores a sink wrapper when Dart listens, and the second clears it.
        // While it is null, sends through callbacks are skipped by the safe calls.
        EventChannel(binding.binaryMessenger, "secure_storage/credentials").setStreamHandler(
            EventChannelHandler(
                { events: EventChannel.EventSink -> callbacks.credentialsEvent = CredentialsEvent(events) },
                { callbacks.credentialsEvent = null },
                { callbacks.credentialsEvent }
            )
        )

        EventChannel(binding.binaryMessenger, "secure_storage/result").setStreamHandler(
            EventChannelHandler(
                { events: EventChannel.EventSink -> callbacks.resultEvent = ResultEvent(events) },
                { callbacks.resultEvent = null },
                { callbacks.resultEvent }
            )
        )
    }

    private fun readWrappedKey(
        file: File,
        cipher: Cipher,
        key: KeyStore.PrivateKeyEntry
    ): SecretKey? {
        // Unwraps with the RSA private key, the counterpart of wrapAndStoreKey's public-key wrap.
        cipher.init(Cipher.UNWRAP_MODE, key.privateKey)

        val wrappedKeyBase64 = file.readText()
        if (wrappedKeyBase64.isEmpty()) return null
        // The decode flags match those used in wrapAndStoreKey.
        val wrappedKey = Base64.decode(wrappedKeyBase64, Base64.NO_PADDING or Base64.NO_WRAP)

        return cipher.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY) as SecretKey
    }

    private fun extractTitle(arguments: Any): String {
        return ((arguments as? Map<String, Any?>)?.get("dialogTitle") as? String).orEmpty()
    }

    private fun extractSubtitle(arguments: Any): String {
        return ((arguments as? Map<String, Any?>)?.get("dialogSubtitle") as? String).orEmpty()
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun generateAesKey() {
        val keyGen: KeyGenerator = KeyGenerator
            .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")

        val keySpec = KeyGenParameterSpec
            .Builder(keystoreAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()

        keyGen.init(keySpec)
        secretKey = keyGen.generateKey()
    }

    private fun createRsaKeyPair() {
        // The self-signed certificate is valid from now for 100 years, with serial 1 and subject
        // CN=<alias>.
        val start: Calendar = GregorianCalendar()
        val end: Calendar = GregorianCalendar().apply { add(Calendar.YEAR, 100) }
        val spec = KeyPairGeneratorSpec.Builder(context)
            .setAlias(keystoreAlias)
            .setSubject(X500Principal("CN=$keystoreAlias"))
            .setSerialNumber(BigInteger.ONE)
            .setStartDate(start.time)
            .setEndDate(end.time)
            .build()
        val kpGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
        kpGenerator.initialize(spec)
        // The pair is stored in the Keystore under the alias. The returned object is not needed.
        kpGenerator.generateKeyPair()
    }

    private fun wrapAndStoreKey(
        file: File,
        cipher: Cipher,
        key: KeyStore.PrivateKeyEntry
    ): SecretKey {
        // 32 random bytes give a 256-bit AES key.
        val rawKey = ByteArray(32).also {
            SecureRandom().nextBytes(it)
        }

        cipher.init(Cipher.WRAP_MODE, key.certificate.publicKey)
        val result = SecretKeySpec(rawKey, "AES")

        // Only the RSA-wrapped form is written to disk, and the raw key stays in memory.
        val wrappedKeyBase64 = Base64.encodeToString(cipher.wrap(result), Base64.NO_PADDING or Base64.NO_WRAP)
        file.writeText(wrappedKeyBase64)

        return result
    }

    private fun saveCredentials(result: Result, arguments: Any) {
        val (username, password) = parseCredentials(arguments)
        // Passes request code 12 and replies null at once. The save outcome is reported separately
        // through result events.
        smartLockApi.save(12, username, password)
        result.success(null)
    }

    companion object {
        /**
         * Shared by all plugin instances. encrypt overwrites it on each call, so it is only valid
         * right after that call.
         */
        private lateinit var iv: ByteArray
        /**
         * Shared across instances, so events from any instance reach whichever sinks are currently
         * registered.
         */
        private val callbacks = SecureStorageCallbacks()

        /**
         * The IV must be the one produced when these bytes were encrypted. A mismatch or altered
         * ciphertext fails the tag check and throws.
         */
        fun decrypt(key: SecretKey, bytes: ByteArray, iv: ByteArray): String {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // 128-bit authentication tag
            val spec = GCMParameterSpec(128, iv)
            cipher.init(Cipher.DECRYPT_MODE, key, spec)
            return cipher.doFinal(bytes).toString(Charsets.UTF_8)
        }

        private fun encrypt(secret: SecretKey, cleartext: String): ByteArray {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed, so the cipher generates a fresh random one for each encryption.
            cipher.init(Cipher.ENCRYPT_MODE, secret)
            // the generated IV is kept so the caller can store it next to the ciphertext
            iv = cipher.iv
            return cipher.doFinal(cleartext.toByteArray(Charsets.UTF_8))
        }
    }
}
