/*
 * Opens the encrypted metadata asset and hands MetadataDB a stream that decrypts it with a cipher
 * chosen by the context's verifier version.
 */
package nl.galtatia.nfcjmrtd

import android.content.Context
import nl.galtatia.docmetadata.MetadataDB
import nl.galtatia.nfclocation.getVerifierVersion
import nl.galtatia.nfcjmrtd.utils.CryptoFactory
import java.io.IOException
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.CipherInputStream

/**
 * Provides access to the metadata database.
 */
class MetadataDBProvider(context: Context) {
    /**
     * Keeping the application context rather than the one passed in means the provider holds no
     * reference to a shorter-lived context.
     */
    private val context: Context = context.applicationContext

    /**
     * Load the metadata database from assets
     */
    @Throws(IOException::class, GeneralSecurityException::class)
    fun loadMetadataDB(): MetadataDB {
        val stream = context.assets.open("metadata.enc")
        val cipher = CryptoFactory.createCipher(Cipher.DECRYPT_MODE, context.getVerifierVersion())
        // Decryption happens as MetadataDB reads from the stream.
        return MetadataDB(CipherInputStream(stream, cipher))
    }
}
