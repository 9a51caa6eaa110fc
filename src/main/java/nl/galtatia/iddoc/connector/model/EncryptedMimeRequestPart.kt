package nl.galtatia.iddoc.connector.model

import java.io.IOException
import java.io.OutputStream
import java.security.cert.Certificate

import nl.galtatia.iddoc.connector.http.request.MimeRequestPart

/**
 * A MIME request part that wraps an underlying request that is encrypted
 * before it is written out.
 *
 * @constructor Creates an encrypted request part.
 *
 * @param mimeRequestPart the part that needs to be encrypted.
 * @param certificate the certificate with the (PUBLIC!) key that
 * 			will be used for encrypting the bytes that are written out.
 */
internal class EncryptedMimeRequestPart(
    private val mimeRequestPart: MimeRequestPart,
    private val certificate: Certificate) : MimeRequestPart {

    /**
     * Recomputed from the wrapped part on every read, so the headers always reflect its current
     * Content-Type.
     */
    override fun getHeaders(): Map<String, String> =
        MimeRequestCryptoUtil.toEncryptedHeaders(mimeRequestPart.getHeaders())

    /**
     * A new CMS envelope, with a new content key, is produced each time this is called.
     */
    @Throws(IOException::class)
    override fun writeTo(outputStream: OutputStream) {
        val encryptedOutputStream = MimeRequestCryptoUtil.openEncryptedStream(outputStream, certificate)
        // Closing the encrypting stream completes the envelope; whether the underlying
        // outputStream is closed as well depends on the CMS generator.
        encryptedOutputStream.use {
            mimeRequestPart.writeTo(encryptedOutputStream)
            encryptedOutputStream.flush()
        }
    }
}
