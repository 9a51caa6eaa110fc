/*
 * Models the chip-authentication parameters sent by a server and builds the HTTP request that asks
 * for them. buildRequest resolves "getBlindedCAParameters" against the configured base URL, wraps
 * the session id and DG14 contents in a JSON MIME part, and encrypts that part when a transport
 * certificate is given. parse reads the JSON response into a ChipAuthChallengeImpl, decoding the
 * Base64 fields and turning the key id into a BigInteger.
 */
package nl.galtatia.iddoc.connector.model

import android.util.Base64
import android.util.Log
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.math.BigInteger
import java.net.MalformedURLException
import java.net.URL
import java.security.cert.Certificate
import nl.galtatia.iddoc.connector.api.ChipAuthenticationChallenge
import nl.galtatia.iddoc.connector.api.ConnectorConfiguration
import nl.galtatia.iddoc.connector.http.HttpRequest
import nl.galtatia.iddoc.connector.http.request.MimeRequestPart
import nl.galtatia.iddoc.connector.http.response.HttpResponse
import nl.galtatia.iddoc.connector.http.response.JsonHttpResponse
import org.jmrtd.Util
import org.json.JSONException
import org.json.JSONObject

class ChipAuthChallengeImpl(private val keyId: BigInteger?, private val oid: String, private val ephemeralPublicKey: ByteArray, private val challenge: ByteArray) : ChipAuthenticationChallenge {

    /**
     * MIME body part with the JSON object {"sessionId", "dg14Contents"}, with the DG14 bytes
     * Base64-encoded.
     */
    private class ChipAuthRequestBody(private val sessionId: String?, private val dG14Contents: ByteArray?) : MimeRequestPart {

        override fun getHeaders(): Map<String, String> {
            val headers = HashMap<String, String>()
            headers["Content-Type"] = "application/json"
            return headers
        }

        @Throws(IOException::class)
        override fun writeTo(outputStream: OutputStream) {
            var writer: OutputStreamWriter? = null
            try {
                val jsonBody = JSONObject()
                jsonBody.put("sessionId", sessionId)
                // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the JSON
                // string.
                jsonBody.put("dg14Contents", Base64.encodeToString(dG14Contents, Base64.NO_WRAP))
                writer = OutputStreamWriter(outputStream)
                writer.write(jsonBody.toString())
                writer.flush()
            } catch (e: JSONException) {
                Log.e("ChipAuthChallengeImpl", "Unable to serialize to JSON", e)
                // The JSONException is rethrown as an IOException so that callers only see the
                // declared exception type.
                throw IOException("Error writing JSON", e)
            } finally {
                // Closing an OutputStreamWriter also closes the stream it wraps, so outputStream
                // is closed after this call.
                writer?.close()
            }
        }

    }

    override fun getChallenge(): ByteArray {
        return challenge
    }

    override fun getEphemeralPublicKey(): ByteArray {
        return ephemeralPublicKey
    }

    override fun getKeyId(): BigInteger? {
        return keyId
    }

    override fun getOid(): String {
        return oid
    }

    override fun toString(): String {
        return "Params [keyId: $keyId, oid: $oid, ephemeralPublicKey: ${getEphemeralPublicKey()}, challenge: ${getChallenge()}]"
    }

    companion object {

        @JvmStatic
        @Throws(IOException::class)
        fun buildRequest(connectorConfiguration: ConnectorConfiguration, sessionId: String?, dg14Contents: ByteArray?, transportEncryptionCertificate: Certificate?): HttpRequest {
            var baseUrl = connectorConfiguration.baseURL
            try {
                baseUrl = URL(baseUrl, "getBlindedCAParameters")
            } catch (e: MalformedURLException) {
                Log.e("ChipAuthChallengeImpl", "We should not be able to reach this point with a bad base URL", e)
            }

            val requestPart = ChipAuthRequestBody(sessionId, dg14Contents)
            val encryptedRequestPart: MimeRequestPart?
            if (transportEncryptionCertificate != null) {
                encryptedRequestPart = MimeRequestCryptoUtil.encrypt(requestPart, transportEncryptionCertificate)
            } else {
                encryptedRequestPart = null
            }

            // The encrypted part is sent when there is one; otherwise the plain JSON part is sent.
            val request = HttpRequest(baseUrl, connectorConfiguration, encryptedRequestPart ?: requestPart)
            return request
        }

        @JvmStatic
        fun parse(response: HttpResponse): ChipAuthChallengeImpl? {
            // A response that is not a JsonHttpResponse throws ClassCastException here, which this
            // method does not catch.
            val json = (response as JsonHttpResponse).json
            val keyId: BigInteger?
            val oid: String
            val pcdPublicKeyBytes: ByteArray
            val challengeBytes: ByteArray
            try {
                var keyIdString: String? = json.getString("keyId")
                // A missing key id arrives as the literal string "null"
                if (keyIdString == "null") {
                    keyIdString = null
                }
                oid = json.getString("oid")
                val pcdPublicKey = json.getString("pcdPublicKeyBytes")
                val challenge = json.getString("challengeBytes")

                keyId = if (keyIdString != null) {
                    // os2i reads the decoded bytes as an unsigned big-endian integer, so the bytes
                    // 0x01 0x00 give 256.
                    Util.os2i(Base64.decode(keyIdString, Base64.DEFAULT))
                } else {
                    null
                }
                pcdPublicKeyBytes = Base64.decode(pcdPublicKey, Base64.DEFAULT)
                challengeBytes = Base64.decode(challenge, Base64.DEFAULT)
            } catch (ex: JSONException) {
                Log.e("ChipAuthChallengeImpl", "Invalid JSON received", ex)
                return null
            }

            return ChipAuthChallengeImpl(keyId, oid, pcdPublicKeyBytes, challengeBytes)
        }

    }

}
