/*
 * Returns the HMAC-SHA1 of message keyed by the UTF-8 bytes of key; any failure, such as a null or
 * empty key, returns null instead of throwing.
 */
package app.security.hmac

import com.nexguard.telvitro.TlValidationListener
import com.nexguard.telvitro.TelviTro
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class HmacSha1Validator: TlValidationListener {

    override fun onTlValidation(validationInfo: TelviTro?, message: ByteArray?, key: String?) = try {
        Mac.getInstance("HmacSHA1").apply {
            init(SecretKeySpec(key?.toByteArray(Charsets.UTF_8), "HmacSHA1"))
        }.doFinal(message)
    } catch (_: Throwable) {
        null
    }
}
