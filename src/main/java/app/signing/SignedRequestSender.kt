/*
 * Sends a signed request to a callback URL as an HTTPS POST whose payload travels in the query
 * string, and returns the response body as bytes.
 */
package app.signing

import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection

class SignedRequestSender {
    fun postSignedRequest(callbackUrl: String?, signedRequest: ByteArray?): ByteArray {
        // A missing URL or request returns an empty array with no network call. The same empty
        // array comes back on failure, so callers cannot tell these cases apart.
        if (callbackUrl.isNullOrEmpty() || signedRequest == null || signedRequest.isEmpty()) {
            return byteArrayOf()
        }

        // The parameter is joined with '&', so callbackUrl must already carry a query. For
        // example, "a b=c" is encoded as "a+b%3Dc".
        return post(callbackUrl + "&signedRequest=" + URLEncoder.encode(String(signedRequest), "UTF-8"))
    }

    private fun post(url: String): ByteArray {
        val conn = URL(url).openConnection() as HttpsURLConnection
        var result: ByteArray

        conn.requestMethod = "POST"
        conn.doOutput = true

        // A zero-length body is written, so the POST carries nothing beyond its URL.
        conn.outputStream.use { it.write(byteArrayOf(), 0, 0) }

        try {
            conn.connect()
            // inputStream throws for error status codes, so those responses also end as an empty
            // array.
            conn.inputStream.use { result = it.readBytes() }
        } catch (e: Throwable) {
            result = byteArrayOf()
        }

        return result
    }
}
