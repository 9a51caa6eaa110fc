package nl.galtatia.iddoc.connector.model

import android.util.Base64
import android.util.Log

import java.io.IOException
import java.io.OutputStream
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.PublicKey
import java.security.cert.Certificate

import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import org.bouncycastle.cms.CMSAlgorithm
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator
import org.bouncycastle.cms.CMSException
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator
import org.jmrtd.Util

import nl.galtatia.iddoc.connector.http.request.MimeRequestPart

/**
 * Utility functions for encrypted MIME communication and pin checks.
 */
internal object MimeRequestCryptoUtil {

    /**
     * One shared provider instance is used for both the key-transport recipient and the AES
     * content encryptor below.
     */
    private val bouncyCastleProvider = Util.getBouncyCastleProvider()

    /**
     * Wraps [mimeRequestPart] so that it can be encrypted with the given
     * certificate [certificate] when it is written to an output stream.
     *
     * @param mimeRequestPart a readable MIME request part
     * @param certificate a certificate
     * @return an encrypted MIME request part, or [mimeRequestPart] itself if [certificate] is `null`
     */
    fun encrypt(mimeRequestPart: MimeRequestPart, certificate: Certificate?): MimeRequestPart {
        // A null certificate means no encryption: the caller gets back the very same part, with
        // its original plain headers.
        return certificate?.let { EncryptedMimeRequestPart(mimeRequestPart, it) } ?: mimeRequestPart
    }

    /**
     * Checks if the SHA-256 cryptographic hash over the given [certificate] public key
     * matches one of the given [pins].
     *
     * @param certificate a certificate
     * @param pins expected Base64-encoded SHA-256 cryptographic hashes over
     *          the DER-encodings of public keys as Base64 strings
     * @return `true` if the certificate public key matches any pin, or if there are
     *          no pins or no certificate; `false` otherwise or if the hash could not be computed
     */
    fun matchesPinnedKey(certificate: Certificate?, pins: Collection<String>?): Boolean {
        // If no pins are provided, all is considered OK
        // This will also catch the null case
        if (pins.isNullOrEmpty()) return true
        // Without a certificate there is nothing to check, which is also considered OK
        if (certificate == null) return true
        // Only GeneralSecurityException is caught; any other failure propagates to the caller
        // instead of yielding false.
        return try {
            val messageDigestSHA256 = MessageDigest.getInstance("SHA-256")
            // The hash covers only the public key's encoded form, not the whole certificate, so a
            // reissued certificate with the same key still matches.
            val certificateHashCode = messageDigestSHA256.digest(certificate.publicKey.encoded)
            // Flag 0 is Base64.DEFAULT, which appends a line break; the trim below strips it so
            // the result can equal a pin exactly. A 32-byte SHA-256 digest gives a 44-character
            // string ending in "=".
            val certficiateHashBase64 = Base64.encodeToString(certificateHashCode, 0)
            // Matching is exact string equality, so pins must use the standard Base64 alphabet
            // with padding and no surrounding whitespace.
            pins.contains(certficiateHashBase64.trim { it <= ' ' })
        } catch (e: GeneralSecurityException) {
            Log.w("MimeRequestCryptoUtil", "Pin check failed because of exception", e)
            false
        }
    }

    /**
     * Converts non-encrypted headers to encrypted headers.
     *
     * @param headers non-encrypted headers
     * @return encrypted headers
     */
    fun toEncryptedHeaders(headers: Map<String, String>): Map<String, String> {
        // The input map is copied, so the caller's map is never modified; every header except
        // Content-Type passes through unchanged.
        val result = HashMap(headers)
        if (headers.containsKey("Content-Type")) {
            headers["Content-Type"]?.let {
                // Plain substring replacement: "multipart/mixed; boundary=x" becomes
                // "multipart/encrypted; boundary=x", keeping parameters. Any other type is left as
                // is.
                result["Content-Type"] = it.replace("multipart/mixed", "multipart/encrypted")
                    .replace("application/json", "application/json-encrypted")
            }
        }
        return result
    }

    /**
     * Opens a stream that encrypts bytes that written to the given output stream
     * [outputStream] using the given certificate [certificate].
     *
     * @param outputStream an output stream
     * @param certificate the certificate with the public key
     * @return an output stream that encrypts the written bytes
     */
    @Throws(IOException::class)
    fun openEncryptedStream(outputStream: OutputStream?, certificate: Certificate): OutputStream {
        // Only the certificate's public key is used; its validity and chain are not checked here.
        return openEncryptedStreamForKey(outputStream, certificate.publicKey)
    }

    /**
     * Opens a stream that encrypts bytes that written to the given output stream
     * [outputStream] using the given PUBLIC key [publicKey].
     *
     * @param outputStream an output stream
     * @param publicKey the public key
     * @return an output stream that encrypts the written bytes
     */
    @Throws(IOException::class)
    fun openEncryptedStreamForKey(outputStream: OutputStream?, publicKey: PublicKey?): OutputStream {
        // The returned stream must be closed to write the CMS trailer; until then the enveloped
        // data is incomplete.
        return try {
            val gen = CMSEnvelopedDataStreamGenerator()
            // The subject key identifier derived from the key names the recipient, so the receiver
            // can pick its matching private key.
            val keyIdentifier = JcaX509ExtensionUtils().createSubjectKeyIdentifier(publicKey).keyIdentifier
            gen.addRecipientInfoGenerator(
                JceKeyTransRecipientInfoGenerator(keyIdentifier, publicKey)
                    .setProvider(bouncyCastleProvider)
            )
            // Content is encrypted with a fresh AES-256 key in CBC mode, and that key is wrapped
            // for the single recipient added above.
            val algorithm = CMSAlgorithm.AES256_CBC
            gen.open(
                outputStream,
                JceCMSContentEncryptorBuilder(algorithm)
                    .setProvider(bouncyCastleProvider)
                    .build()
            )
        } catch (e: CMSException) {
            // Both CMS and JCA failures are rethrown as IOException, so callers handle only the
            // declared I/O failure.
            throw IOException("Could not create encrypted output stream", e)
        } catch (e: GeneralSecurityException) {
            throw IOException("Could not create encrypted output stream", e)
        }
    }
}
